/*
 * Pulls one chunk out of a stream that holds a count byte, then a table of unsigned 16-bit chunk
 * sizes, then the chunks back to back. readChunk turns the sizes into end offsets, skips earlier
 * chunks through skipBytes, reads the chosen one and closes the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChunkReader {

  /**
   * Reads in blocks of at most 1024 bytes into throwaway arrays, so a skip of 2500 goes as 1024,
   * 1024 and then 452.
   */
  private static void skipBytes(DataInputStream stream, int skip) {
    while (skip > 0) {
      try {
        byte[] bufferedBytes;
        if (skip > 1024) {
          bufferedBytes = new byte[1024];
          stream.readFully(bufferedBytes);
          skip -= 1024;
        } else {
          bufferedBytes = new byte[skip];
          stream.readFully(bufferedBytes);
          skip = 0;
        }
      } catch (IOException ignored) {
        // Gives up the skip; the chunk read that follows fails on the same stream.
        return;
      }
    }
  }

  public static byte[] readChunk(int chunkIndex, DataInputStream stream) {
    int prevRead = 0;
    byte[] selectedChunk = null;
    try {
      int chunkCount;
      int[] chunkLookup = new int[(chunkCount = stream.readByte())];
      for (int i = 0; i < chunkCount; ++i) {
        chunkLookup[i] = stream.readUnsignedShort();
        // Sizes 10, 20 and 5 become end offsets 10, 30 and 35, so chunk 2 is 35 - 30 = 5 bytes,
        // read after skipping 30.
        chunkLookup[i] += prevRead;
        prevRead = chunkLookup[i];
      }
      // An index at or past the count returns null.
      if (chunkIndex < chunkCount) {
        if (chunkIndex == 0) {
          selectedChunk = new byte[chunkLookup[0]];
        } else {
          int previousChunkLookup = chunkLookup[chunkIndex - 1];
          selectedChunk = new byte[chunkLookup[chunkIndex] - chunkLookup[chunkIndex - 1]];
          skipBytes(stream, previousChunkLookup);
        }
        stream.readFully(selectedChunk);
      }
    } catch (IOException err) {
      // A stream that fails or ends early gives no chunk.
      selectedChunk = null;
      err.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (IOException err) {
        err.printStackTrace();
      }
    }
    return selectedChunk;
  }
}
