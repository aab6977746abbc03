package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas that translates raw key codes into the
// game's numeric control codes.
public class BaseCanvas extends Canvas {

	public int width, height;
	
	public boolean needsUpdate;
	
	/**
	 * Soft-key codes differ between devices, so they are compared by absolute value.
	 */
	public static int leftSoftKey = -7, rightSoftKey = -6;
	
	public BaseCanvas() {
		needsUpdate = false;
		this.setFullScreenMode(true);
		height = this.getHeight();
		width = this.getWidth();
	}
	
	public void paint(Graphics g) {
	}
	
	/**
	 * Width and height are always updated. onSizeChanged runs only once needsUpdate is set, so a
	 * subclass is not called before it is ready.
	 */
	public void sizeChanged(int w, int h) {
		width = w;
		height = h;
		if (needsUpdate)
			onSizeChanged();
	}
	
	public void onSizeChanged() {
	}

	/**
	 * Codes are digit-packed. The last two digits name the key (10 to 21) and the hundreds digit a
	 * direction (1 up, 2 down, 3 left, 4 right). The thousands and ten-thousands digits hold
	 * further groups. KEY_NUM2 gives 112, i.e. key 12 plus up.
	 */
	public final int mapKey(int keyCode) {
		int control = 0;
		// first check for soft keys
		if (Math.abs(keyCode) == Math.abs(
				BaseCanvas.rightSoftKey))
			control = 11000;
		else if (Math.abs(keyCode) == Math.abs(
				BaseCanvas.leftSoftKey))
			control = 12000;
		
		// then the number keys
		else if (keyCode == Canvas.KEY_NUM0)
			control = 10;
		else if (keyCode == Canvas.KEY_NUM1)
			control = 1011;
		else if (keyCode == Canvas.KEY_NUM2)
			control = 112;
		else if (keyCode == Canvas.KEY_NUM3)
			control = 2013;
		else if (keyCode == Canvas.KEY_NUM4)
			control = 314;
		else if (keyCode == Canvas.KEY_NUM5)
			control = 10015;
		else if (keyCode == Canvas.KEY_NUM6)
			control = 416;
		else if (keyCode == Canvas.KEY_NUM7)
			control = 17;
		else if (keyCode == Canvas.KEY_NUM8)
			control = 218;
		else if (keyCode == Canvas.KEY_NUM9)
			control = 19;
		else if (keyCode == Canvas.KEY_STAR)
			control = 20;
		else if (keyCode == Canvas.KEY_POUND)
			control = 21;
		// now we try to fall back on game actions
		else if (this.getGameAction(keyCode) == Canvas.LEFT)
			control = 300;
		else if (this.getGameAction(keyCode) == Canvas.RIGHT)
			control = 400;
		else if (this.getGameAction(keyCode) == Canvas.DOWN)
			control = 200;
		else if (this.getGameAction(keyCode) == Canvas.UP)
			control = 100;
		else if (this.getGameAction(keyCode) == Canvas.FIRE)
			control = 10000;
		else
			control = this.getGameAction(keyCode);
		return control;
	}

	/**
	 * key2 is a single group value. isAction(112, 100) is true since (112/100)%10 == 1, and
	 * isAction(112, 12) is true via 112%100. A key2 below 10 never matches.
	 */
	public static boolean isAction(int key1, int key2) {
		boolean match = false;
		// compares the digit group of key1 that key2 occupies
		if (key2 >= 10000)
			match = ((key1/10000) ==
					(key2/10000));
		else if (key2 >= 1000)
			match = ((key1/1000)%10 ==
					(key2/1000));
		else if (key2 >= 100)
			match = ((key1/100)%10 ==
					(key2/100));
		else if (key2 >= 10)
			match = (key1%100 == key2);
		else
			match = false;
		return match;
	}
}
