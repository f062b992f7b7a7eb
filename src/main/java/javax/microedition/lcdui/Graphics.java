/*
 * A thin MIDP Graphics over one GraphicsImpl. Constants name anchors and line styles, drawImage
 * turns an anchor into a top-left corner, and the other drawing calls pass straight through.
 */
package javax.microedition.lcdui;

import com.sylelin.dorbezo.impl.GraphicsImpl;

/**
 * MIDP Graphics; the drawing itself is done by GraphicsImpl.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;
	public static final int SOLID = 0;
	public static final int DOTTED = 1;

	private GraphicsImpl impl;

	public Graphics(GraphicsImpl impl) {
		this.impl = impl;
	}

	public GraphicsImpl getImpl() {
		return impl;
	}

	public void clear() {
		impl.clear();
	}

	/**
	 * Anchor 0 counts as TOP|LEFT; HCENTER, RIGHT, VCENTER and BOTTOM move the image.
	 */
	public void drawImage(Image img, int x, int y, int anchor) {
		// HCENTER is tested before RIGHT and VCENTER before BOTTOM, so a combination takes the
		// centre. A 40x20 image drawn at (120,160) with HCENTER|VCENTER gets its corner at
		// (100,150).
		if ((anchor & HCENTER) != 0) {
			x -= img.getWidth() / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= img.getWidth();
		}
		if ((anchor & VCENTER) != 0) {
			y -= img.getHeight() / 2;
		} else if ((anchor & BOTTOM) != 0) {
			// Halving rounds down: a 41-pixel-wide centred image moves left by 20.
			y -= img.getHeight();
		}
		impl.drawImage(img.getImpl(), x, y);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		impl.drawLine(x1, y1, x2, y2);
	}

	public void drawRect(int x, int y, int width, int height) {
		impl.drawRect(x, y, width, height);
	}

	public void fillRect(int x, int y, int width, int height) {
		impl.fillRect(x, y, width, height);
	}

	public void setClip(int x, int y, int width, int height) {
		impl.setClip(x, y, width, height);
	}

	public void setColor(int red, int green, int blue) {
		impl.setColor(red, green, blue);
	}
}
