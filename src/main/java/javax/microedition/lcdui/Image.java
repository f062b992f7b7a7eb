/*
 * Wraps an ImageImpl, made from a resource name or as a blank width-by-height bitmap. It gives the
 * size and draws through a Graphics built on the bitmap's GraphicsImpl.
 */
package javax.microedition.lcdui;

import com.sylelin.dorbezo.impl.ImageImpl;

import java.io.IOException;

/**
 * MIDP Image over an ImageImpl bitmap.
 */
public class Image {

	private ImageImpl impl;

	private Image(ImageImpl impl) {
		this.impl = impl;
	}

	public static Image createImage(String name) throws IOException {
		return new Image(ImageImpl.createImage(name));
	}

	public static Image createImage(int width, int height) {
		return new Image(ImageImpl.createImage(width, height));
	}

	/**
	 * Each call wraps a new Graphics around the GraphicsImpl the ImageImpl returns.
	 */
	public Graphics getGraphics() {
		return new Graphics(impl.getGraphics());
	}

	public int getWidth() {
		return impl.getWidth();
	}

	public int getHeight() {
		return impl.getHeight();
	}

	public ImageImpl getImpl() {
		return impl;
	}
}
