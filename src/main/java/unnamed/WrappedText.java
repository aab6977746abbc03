/*
 * Lays out and draws word-wrapped text into an offscreen Image, either from a String or from
 * byte-coded text. Both draw methods run the same greedy loop: characters gather into a pending
 * word, appendWord moves the word onto the current line when it fits, and a line is drawn once it
 * is full, broken or the input ends. The font is taken from the FontSet once at construction,
 * while its lineHeight is read on every draw.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedText {
  
  /** Color of font (int value) */
  private int textColor;
  /** Font metadata structure */
  private FontSet fontSet;
  /** Image drawing font */
  private Font font;
  /** Text offset reached by the lines scrolled past (set while drawing) */
  public int lineOffset;
  /** Number of lines counted during the last draw */
  public byte lineCount = 0;
  /** Width of the last line laid out (Pixels) */
  public int lastLineWidth;

  public WrappedText(FontSet fontSet) {
    this.fontSet = fontSet;
    // 16777215 is 0xFFFFFF, white as an RGB int for Graphics.setColor.
    textColor = 16777215;
    initFont();
  }

  private void initFont() {
    font = fontSet.font;
  }

  public final byte drawWrapped(String content, Image graphicsBuffer, int align, int drawY, int x) {
    // Draws with no scroll and uses the image width as the limit. x serves as both the first-line
    // and the later-line left edge, and the lines laid out are returned.
    return drawWrappedText(content, graphicsBuffer, align, drawY, (byte)0, x, 0, x);
  }

  /** Unsigned value of the byte */
  private static int decode(byte inputByte) {
    return inputByte & 0xF0 | inputByte & 0xF;
  }

  /**
   * writePointer marks the start of the pending word, and each next character is read at
   * writePointer plus the word's length. A word is therefore consumed only when it is placed on a
   * line.
   */
  private byte drawWrappedText(String content, Image graphicsBuffer, int align, int drawY, byte scrollY, int xPad, int maxWidth, int scrollIndent) {
    if (content == null || content.length() < 1) {
      lineCount = 0;
      lineOffset = 0;
      return 0;
    }
    int writePointer = 0;
    int currentLineWidth = 0;
    int lineIndex = 0;
    int currentLineY = 0;
    int lineHeight = 0;
    boolean hasLineBreak = false;
    StringBuffer currentLine = new StringBuffer();
    StringBuffer currentWord = new StringBuffer();
    // Usable width excludes xPad, so a 240-pixel image with xPad 10 leaves 230.
    maxWidth = ((maxWidth > 0)? maxWidth : graphicsBuffer.getWidth()) - xPad;
    Graphics imageBuffer = graphicsBuffer.getGraphics();
    lineHeight= fontSet.lineHeight;
    imageBuffer.setColor(textColor);
    imageBuffer.setFont(font);
    int bottomPadding = graphicsBuffer.getHeight();
    int contentLength = content.length();
    lineOffset = -1;
    // Lines continue while text remains and the next line's bottom stays above the image height.
    // Lines before scrollY add no height.
    while (writePointer + currentWord.length() < contentLength && drawY + (lineIndex + 1 - scrollY) * lineHeight < bottomPadding) {
      while(writePointer + currentWord.length() < contentLength && !hasLineBreak) {
        char currentChar;
        if ((currentChar = content.charAt(writePointer + currentWord.length())) == '\r') {
          // A carriage return forces a break. A word that fits joins the line and the return is
          // consumed; otherwise the word waits for the next line.
          if (currentLineWidth + font.stringWidth(currentWord.toString()) <= maxWidth) {
            writePointer += appendWord(currentWord, currentLine);
            writePointer++;
            currentWord.delete(0, currentWord.length());
            hasLineBreak = true;
          } else {
            hasLineBreak = true;
          }
        } else {
          if (currentChar < ' ') {
            currentChar = ' ';
          }
          if (currentChar > ' ') {
            currentWord.append(currentChar);
          } else {
            int wordWidth = font.stringWidth(currentWord.toString());
            // When the word fits, it joins the line, and the space that ended it starts the next
            // word, so every later word carries a leading space.
            if (currentLineWidth + wordWidth <= maxWidth) {
              writePointer += appendWord(currentWord, currentLine);
              currentWord.delete(0, currentWord.length());
              currentLineWidth += wordWidth;
              currentWord.append(' ');
            } else {
              hasLineBreak = true;
            }
          }
        }
      }
      // Flushing onto an empty line keeps a word wider than the line from blocking progress. The
      // last word of the text is flushed here too.
      if ((!hasLineBreak || (hasLineBreak && currentLine.length() == 0)) && currentWord.length() > 0) {
        writePointer += appendWord(currentWord, currentLine);
        currentWord.delete(0, currentWord.length());
      }
      int lineWidth = font.stringWidth(currentLine.toString());
      if ((lineIndex - scrollY) * lineHeight >= 0) {
        switch (align) {
          case 0 /* left */:
            // currentLineY holds the x position. Left alignment places the first line at xPad and
            // later lines at scrollIndent. With 230 usable, xPad 10 and a 100-pixel line, center
            // gives 75 and right gives 130.
            currentLineY = (lineIndex == 0)? xPad : scrollIndent;
            break;
          case 1 /* center */:
            currentLineY = xPad + (maxWidth - lineWidth >> 1);
            break;
          case 2 /* right */:
            currentLineY = maxWidth - lineWidth;
            break;
        }
        imageBuffer.drawString(currentLine.toString(), currentLineY, drawY + (lineIndex - scrollY) * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
      hasLineBreak = false;
      if (lineIndex < scrollY) {
        // Ends as the offset reached after the last line before scrollY; it stays -1 when scrollY
        // is 0.
        lineOffset = writePointer;
      }
      lineIndex++;
      lastLineWidth = lineWidth;
      currentLineWidth = 0;
      currentLine.delete(0, currentLine.length());
    }
    lineCount = (byte)lineIndex;
    return (byte)lineIndex;
  }

  public final boolean drawWrappedBytes(byte[] inputBytes, Image graphicsBuffer, int align, int y, byte scrollY, int xPad, int maxWidth, int maxHeight, int scrollIndent) {
    if (inputBytes == null) {
      this.lineCount = 0;
      lineOffset = 0;
      return true;
    }
    StringBuffer currentLine = new StringBuffer();
    StringBuffer currentWord = new StringBuffer();
    Graphics imageBuffer = graphicsBuffer.getGraphics();
    imageBuffer.setColor(textColor);
    imageBuffer.setFont(font);
    int contentLength = inputBytes.length;
    int lineYCursor = 0;
    int readPointer = 0;
    int lineHeight = fontSet.lineHeight;
    int currentLineWidth = 0;
    int max = ((maxWidth == 0)? graphicsBuffer.getWidth() : maxWidth) - xPad;
    // A zero maxWidth or maxHeight falls back to the image width or height.
    int bottom = (maxHeight == 0)? graphicsBuffer.getHeight() : maxHeight;
    int writePointer = 0;
    lineOffset = 0;
    char decodedChar = ' ';
    boolean hasLineBreak = false;
    while(readPointer + currentWord.length() < contentLength && y + (writePointer + 1 - scrollY) * lineHeight < bottom) {
        while(readPointer + currentWord.length() < contentLength && !hasLineBreak) {
            int code;
            // 210 ends a line, 200 is a space
            if ((code = decode(inputBytes[readPointer + currentWord.length()])) == 210) {
                if (currentLineWidth + font.stringWidth(currentWord.toString()) <= max) {
                    readPointer += appendWord(currentWord, currentLine);
                    readPointer = readPointer + 1;
                    currentWord.delete(0, currentWord.length());
                    hasLineBreak = true;
                } else {
                    hasLineBreak = true;
                }
            } else {
                if (code == 200) {
                    decodedChar = ' ';
                }
                // Codes 0-93 map to '!'..'~', 94-157 to Cyrillic letters
                if (code >= 0 && code <= 93) {
                    // Code 0 gives '!', 93 gives '~' and 94 gives U+0410.
                    decodedChar = (char)(code + 33);
                } else if (code >= 94 && code <= 157) {
                    decodedChar = (char)(code + 946);
                }
                if (decodedChar > ' ') {
                    currentWord.append(decodedChar);
                } else {
                    int wordWidth = font.stringWidth(currentWord.toString());
                    if (currentLineWidth + wordWidth <= max) {
                        readPointer += appendWord(currentWord, currentLine);
                        currentWord.delete(0, currentWord.length());
                        currentLineWidth += wordWidth;
                        currentWord.append(' ');
                    } else {
                      hasLineBreak = true;
                    }
                }
            }
        }
        if ((!hasLineBreak || (hasLineBreak && currentLine.length() == 0)) && currentWord.length() > 0) {
          readPointer += appendWord(currentWord, currentLine);
          currentWord.delete(0, currentWord.length());
        }
        int lineWidth = font.stringWidth(currentLine.toString());
        if ((writePointer - scrollY) * lineHeight >= 0) {
          switch (align) {
            case 0 /* left */:
              lineYCursor = (writePointer == 0)? xPad : scrollIndent;
              break;
            case 1 /* center */:
              lineYCursor = xPad + (max - lineWidth >> 1);
              break;
            case 2 /* right */:
              lineYCursor = max - lineWidth;
              break;
          }
          imageBuffer.drawString(currentLine.toString(), lineYCursor, y + (writePointer - scrollY) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        hasLineBreak = false;
        if (writePointer < scrollY) {
          lineOffset = readPointer;
        }
        writePointer++;
        currentLineWidth = 0;
        currentLine.delete(0, currentLine.length());
    }
    // True means some text did not fit; false means all input was laid out. Null input also
    // returns true with no lines.
    if (readPointer + currentWord.length() < contentLength) {
      this.lineCount = (byte)writePointer;
      return true;
    } else {
      this.lineCount = (byte)writePointer;
      return false;
    }
  }

  /**
   * Returns the word's length before the leading space is dropped, so callers also step past that
   * space in the source. " cat" on an empty line adds "cat" and returns 4.
   */
  private static int appendWord(StringBuffer currentWord, StringBuffer currentLine) {
    int wordLength = currentWord.length();
    if (currentLine.length() == 0 && currentWord.length() > 0 && currentWord.charAt(0) == ' ') {
      currentWord.delete(0, 1); // No leading space at the start of a line
    }
    currentLine.append(currentWord);
    return wordLength;
  }
}
