/*
 * Wraps an Android Bitmap as a MIDP-style image that can be built blank, decoded from bytes, a
 * named resource or a stream, made from ARGB pixels, copied, or cut from a region of another image
 * under one of eight transforms. Only the width-and-height constructor marks the image mutable;
 * getGraphics checks that flag before it wraps the bitmap in a Canvas-backed GraphicsImpl clipped
 * to the whole image. getRGB checks the requested area and array bounds before Bitmap.getPixels
 * copies the pixels, and the static createImage methods just forward to the constructors.
 */
package com.sylelin.dorbezo.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dorbezo.dorbezo.DorbeZo;

import java.io.IOException;
import java.io.InputStream;

public class ImageImpl {

	private Bitmap bitmap;

	private boolean ismutable;

	public ImageImpl(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		// ARGB_8888 keeps 8 bits per channel, so the blank image can hold alpha.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ismutable = true;
	}

	public ImageImpl(byte[] imageData, int imageOffset, int imageLength) {
		// If decoding fails the bitmap stays null, and getWidth and getHeight then report 0.
		bitmap = BitmapFactory.decodeByteArray(imageData, imageOffset,
				imageLength);
	}

	public ImageImpl(String name) throws IOException {
		// A missing resource becomes an IOException carrying the name; the stream is closed here
		// after decoding.
		InputStream stream = DorbeZo.getResourceAsStream(null, name);
		if (stream == null)
			throw new IOException(name);
		bitmap = BitmapFactory.decodeStream(stream);
		stream.close();
	}

	public ImageImpl(InputStream imageData) throws IOException {
		// The caller's stream is decoded but not closed here.
		bitmap = BitmapFactory.decodeStream(imageData);
	}

	public ImageImpl(int[] rgb, int width, int height, boolean processAlpha) {
		// Without processAlpha every pixel is opaque; the caller's array is left as it was.
		if (!processAlpha) {
			rgb = rgb.clone();
			for (int i = 0; i < rgb.length; i++) {
				// Setting the top byte makes alpha 255, e.g. 0x00123456 becomes 0xFF123456.
				rgb[i] |= 0xFF000000;
			}
		}
		bitmap = Bitmap
				.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
		System.gc();
	}

	public ImageImpl(ImageImpl image) {
		bitmap = Bitmap.createBitmap(image.getBitmap());
	}

	/**
	 * 更像手机游戏图片裁剪，似乎和官方文档有出入，这里模仿手机游戏的方式作用 。
	 */
	public ImageImpl(ImageImpl image, int x, int y, int width, int height,
			int transform) {
		// The area must lie inside the source: for a 100 by 50 image, x = 90 with width = 20 gives
		// 110 > 100 and throws.
		if (x + width > image.getWidth() || y + height > image.getHeight()
				|| width < 0 || height < 0 || x < 0 || y < 0) {
			throw new IllegalArgumentException("Area out of Image");
		}

		// Transforms 4 to 7 turn the area by 90 or 270 degrees, so the result is height by width.
		bitmap = Bitmap.createBitmap(transform < 4 ? width : height,
				transform < 4 ? height : width, Bitmap.Config.ARGB_8888);
		final Rect src_rect;
		Rect dst_rect;
		Canvas canvas;
		Bitmap src = image.getBitmap();
		Matrix matrix = new Matrix();

		// transform values follow the MIDP Sprite TRANS_* constants
		switch (transform) {
		case 0:
			break;
		case 1:
			// Turning by 180 and then mirroring left to right gives a vertical flip.
			matrix.preScale(-1, 1);
			matrix.preRotate(-180);
			// With a matrix, createBitmap cuts the area and returns it transformed, placed from
			// (0, 0).
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		case 2:
			matrix.preScale(-1, 1);
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		case 3:
			matrix.preRotate(180);
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		case 4:
			// Turning by 90 and then mirroring left to right swaps the axes.
			matrix.preScale(-1, 1);
			matrix.preRotate(-270);
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		case 5:
			matrix.preRotate(90);
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		case 6:
			matrix.preRotate(270);
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		case 7:
			matrix.preScale(-1, 1);
			matrix.preRotate(-90);
			src = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
			break;
		default:
			throw new IllegalArgumentException("Bad transform");
		}
		// A transformed src is a copy of the area alone, so all of it is drawn.
		src_rect = transform == 0 ? new Rect(x, y, x + width, y + height)
				: new Rect(0, 0, src.getWidth(), src.getHeight());

		// The destination covers the new bitmap, whose size matches src_rect, so drawing copies
		// pixels without scaling.
		dst_rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas = new Canvas(bitmap);
		canvas.drawBitmap(src, src_rect, dst_rect, new Paint());
	}

	public int getWidth() {
		// A null bitmap, left by a failed decode, reports size 0.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/**
	 * 获取Image中像素的ARGB值。
	 */
	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y,
			int width, int height) {
		// A zero or negative size reads nothing and leaves rgbData untouched.
		if (width <= 0 || height <= 0) {
			return;
		}
		if (x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight()) {
			throw new IllegalArgumentException(
					"Specified area exceeds bounds of image");
		}
		int absScanlength = (scanlength < 0) ? (-scanlength) : scanlength;
		if (absScanlength < width) {
			throw new IllegalArgumentException(
					"abs value of scanlength is less than width");
		}
		if (rgbData == null) {
			throw new NullPointerException("null rgbData");
		}
		// The first row, from offset, must fit in the array.
		if (offset < 0 || (offset + width > rgbData.length)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// With a negative scanlength rows go backward: offset 20, scanlength -10 and height 3 puts
		// the last row at 0 and passes, but height 4 reaches -10 and throws.
		if (scanlength < 0) {
			if ((offset + (height - 1) * scanlength) < 0) {
				throw new ArrayIndexOutOfBoundsException();
			}
		} else if ((offset + (height - 1) * scanlength + width) > rgbData.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Row r of the area is written starting at offset + r * scanlength.
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public static ImageImpl createImage(int width, int height) {
		return new ImageImpl(width, height);
	}

	public static ImageImpl createImage(String name) throws IOException {
		return new ImageImpl(name);
	}

	public static ImageImpl createImage(ImageImpl image) {
		return new ImageImpl(image);
	}

	public static ImageImpl createImage(byte[] imageData, int imageOffset,
			int imageLength) {
		return new ImageImpl(imageData, imageOffset, imageLength);
	}

	public boolean isMutable() {
		return ismutable;
	}

	public static ImageImpl createImage(InputStream stream) throws IOException {
		return new ImageImpl(stream);
	}

	public static ImageImpl createImage(ImageImpl image, int x, int y,
			int width, int height, int transform) {
		return new ImageImpl(image, x, y, width, height, transform);
	}

	public static ImageImpl createRGBImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		return new ImageImpl(rgb, width, height, processAlpha);
	}

	public GraphicsImpl getGraphics() {
		if (!isMutable()) {
			throw new IllegalStateException("Image is immutable");
		}
		// Each call wraps the same bitmap in a new Canvas, so drawing through any returned
		// graphics changes this image.
		GraphicsImpl graphics = new GraphicsImpl(new Canvas(getBitmap()));
		graphics.setClip(0, 0, getWidth(), getHeight());
		return graphics;
	}
}
