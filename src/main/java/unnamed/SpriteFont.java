/*
 * Draws rectangular frames cut from one PNG image, using a frame table from a matching .img
 * resource. The constructor loads both: loadImage reads the image, and loadFrames reads four bytes
 * per frame (source x, source y, width, height). loaded is set only when both arrived. A draw with
 * a supported anchor sets the clip to the frame's screen rectangle, draws the whole image shifted
 * so the frame lands there, then restores the caller's clip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
  /** Image data structure */
  private Image image = null;
  /** Image meta data structure */
	private byte[][] frames = (byte[][])null;
  /** Flag if font was successfully loaded */
  public boolean loaded = false;

  /**
   * A single character names both resources, so 'a' loads /a.png and /a.img.
   */
  public SpriteFont(char fileName) {
    loadImage(String.valueOf(fileName));
  }

  public SpriteFont(String fileName) {
    loadImage(fileName);
  }

  public final int getFrameWidth(int i) {
    return (i < frames.length)? decode(frames[i][2]) : -1;
  }

  public final int getFrameHeight(int i) {
    return (i < frames.length)? decode(frames[i][3]) : -1;
  }

  public final void drawFrame(Graphics g, int frameIDX, int renderPointX, int renderPointY) {
    drawFrameClipped(g, frameIDX, renderPointX, renderPointY, Graphics.TOP | Graphics.LEFT, -1, -1);
  }

  public final void drawFrameAnchored(Graphics g, int frameIDX, int renderPointX, int renderPointY, int anchor) {
    drawFrameClipped(g, frameIDX, renderPointX, renderPointY, anchor, -1, -1);
  }
  
  /**
   * Four anchors are handled: HCENTER|VCENTER, VCENTER|LEFT, HCENTER|TOP and TOP|LEFT, and any
   * other draws nothing. A maxX or maxY of -1 means no limit; otherwise the clip is cut to end at
   * that coordinate, so TOP|LEFT at x 10 with width 8 and maxX 15 clips to 5 pixels.
   */
  public final void drawFrameClipped(Graphics g, int frameIDX, int renderPointX, int renderPointY, int anchor, int maxX, int maxY) {
    // loaded is tested first, so a table that never loaded is not dereferenced.
    if (!loaded || frameIDX >= frames.length) {
      return;
    }
    int clipX =	g.getClipX();
		int clipY =	g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		switch (anchor) {
			case Graphics.HCENTER | Graphics.VCENTER:
        // (2 * x - w) >> 1 is x - w/2 rounded down, so x 50 with width 9 gives 45.
        g.setClip(
          (2 * renderPointX - getFrameWidth(frameIDX) >> 1),
          (2 * renderPointY - getFrameHeight(frameIDX) >> 1),
          (maxX == -1 || (2 * renderPointX - getFrameWidth(frameIDX) >> 1) + getFrameWidth(frameIDX) <= maxX)? getFrameWidth(frameIDX) : maxX - (2 * renderPointX - getFrameWidth(frameIDX) >> 1),
          (maxY == -1 || (2 * renderPointY - getFrameHeight(frameIDX) >> 1) + getFrameHeight(frameIDX) <= maxY)? getFrameHeight(frameIDX) : maxY - (2 * renderPointY - getFrameHeight(frameIDX) >> 1)
        );
				// Subtracting the frame's source offsets shifts the image so the frame's top-left
				// corner falls on the clip's corner.
				g.drawImage(image, (2 * renderPointX - getFrameWidth(frameIDX) >> 1) - decode(frames[frameIDX][0]), (2 * renderPointY - getFrameHeight(frameIDX) >> 1) - decode(frames[frameIDX][1]), Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.VCENTER | Graphics.LEFT:
        g.setClip(
          renderPointX,
          renderPointY - (getFrameHeight(frameIDX) >> 1),
          (maxX == -1 || renderPointX + getFrameWidth(frameIDX) <= maxX)? getFrameWidth(frameIDX) : maxX - renderPointX,
          (maxY == -1 || renderPointY - (getFrameHeight(frameIDX) >> 1) + getFrameHeight(frameIDX) <= maxY)? getFrameHeight(frameIDX) : maxY - (renderPointY - (getFrameHeight(frameIDX) >> 1))
        );
				g.drawImage(image, renderPointX - decode(frames[frameIDX][0]), renderPointY - (getFrameHeight(frameIDX) >> 1) - decode(frames[frameIDX][1]), Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.HCENTER | Graphics.TOP:
        g.setClip(
          (2 * renderPointX - getFrameWidth(frameIDX) >> 1),
          renderPointY,
          (maxX == -1 || (2 * renderPointX - getFrameWidth(frameIDX) >> 1) + getFrameWidth(frameIDX) <= maxX)? getFrameWidth(frameIDX) : maxX - (2 * renderPointX - getFrameWidth(frameIDX) >> 1),
          (maxY == -1 || renderPointY + getFrameHeight(frameIDX) <= maxY)? getFrameHeight(frameIDX) : maxY - renderPointY
        );
				g.drawImage(image, (2 * renderPointX - getFrameWidth(frameIDX) >> 1) - decode(frames[frameIDX][0]), renderPointY - decode(frames[frameIDX][1]), Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.TOP | Graphics.LEFT:
				g.setClip(
          renderPointX,
          renderPointY,
          (maxX == -1 || renderPointX + getFrameWidth(frameIDX) <= maxX)? getFrameWidth(frameIDX) : maxX - renderPointX,
          (maxY == -1 || renderPointY + getFrameHeight(frameIDX) <= maxY)? getFrameHeight(frameIDX) : maxY - renderPointY
        );
        g.drawImage(image, renderPointX - decode(frames[frameIDX][0]), renderPointY - decode(frames[frameIDX][1]), Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private int getFrameCount() {
		return (frames == null)?
      0 :
      frames.length;
	}

  /**
   * Drops the image and table so they can be collected; System.gc only requests a collection.
   */
  public final void dispose() {
    frames = (byte[][])null;
    image = null;
    System.gc();
  }

  /** Unsigned value of the byte */
  private static int decode(byte inputByte) {
    // The two masks keep the low eight bits, so byte -56 yields 200.
    return inputByte & 0xF0 | inputByte & 0xF;
  }
  
  private void loadImage(String fileName) {
    try {
      // A missing or unreadable image leaves image null, and loading still goes on to the frame
      // table.
      image = Image.createImage("/" + fileName + ".png");
    } catch (IOException e) {
      image = null;
    }
    loadFrames(fileName);
    // Both parts are needed: an image with an empty or absent table stays unloaded.
    loaded = image != null &&
      getFrameCount() > 0;
  }

  private void loadFrames(String fileName) {
    InputStream inputStream;
    try {
      // Without an .img resource this returns early and frames stays null.
      if ((inputStream = getClass().getResourceAsStream("/" + fileName + ".img")) == null) {
        return;
      }
    } catch (NullPointerException npe) {
      return;
    }
    DataInputStream stream = new DataInputStream(inputStream);
    try {
      byte frameCount = stream.readByte();
      // The count byte is read unsigned, which allows up to 255 frames of four bytes each.
      frames = new byte[decode(frameCount)][4];
      for (int i = 0; i < frames.length; i++) {
        for (byte ii = 0; ii < frames[i].length; ii++) {
          byte newVal = stream.readByte();
          frames[i][ii] = newVal;
        }
      }
    } catch (IOException e) {
      // A short read keeps the frames read so far, and the rest stay zero.
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (IOException io) {
        io.printStackTrace();
      }
    }
  }
}
