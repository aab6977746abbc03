/*
 * Keeps the plain system font at one of three sizes together with its line height. The constructor
 * measures all three heights up front, and setSize then picks the font and the cached height
 * together; lineHeight stays 0 until setSize is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontSet {

  public Font font;

  public int[] lineHeights;

  public int lineHeight;

  public int sizeIndex = 0;

  public int sizeCount = 0;

  public FontSet() {
    lineHeights = new int[3];
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    lineHeights[0] = (byte)font.getHeight();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    lineHeights[1] = (byte)font.getHeight();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    lineHeights[2] = (byte)font.getHeight();
    sizeCount = 3;
  }

  public final void setSize(int sizeIndex) {
    this.sizeIndex = sizeIndex;
    // An index at or past sizeCount falls back to size 0, so setSize(5) gives the small font.
    lineHeight = (sizeIndex < sizeCount)? lineHeights[sizeIndex] : lineHeights[(this.sizeIndex = 0)];
    if (this.sizeIndex == 0) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    } else if (this.sizeIndex == 1) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    } else if (this.sizeIndex == 2) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }
  }
}
