package com.sylelin.dorbezo.impl;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * MIDP drawing on an Android Canvas: one colour, one clip, anchors resolved by the caller.
 */
public class GraphicsImpl {

	private Canvas canvas;
	private Paint paint = new Paint();
	private int base;

	public GraphicsImpl(Canvas canvas) {
		this.canvas = canvas;
		// setClip and clear restore to this save level, so each new clip replaces the last one
		// instead of narrowing it.
		base = canvas.save();
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		setColor(0, 0, 0);
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Replaces the clip: Region.Op.REPLACE is refused for newer targets, so the saved state is
	 * restored and a plain clip set on it.
	 */
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(base);
		base = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	/** Drops the clip and colour after a frame. */
	public void clear() {
		canvas.restoreToCount(base);
		base = canvas.save();
		setColor(0, 0, 0);
	}

	public void setColor(int r, int g, int b) {
		// Alpha is forced opaque and each channel is masked to 8 bits, so 256 becomes 0.
		paint.setColor(0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
	}

	public void fillRect(int x, int y, int w, int h) {
		// A zero or negative width or height draws nothing.
		if (w <= 0 || h <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void drawImage(ImageImpl img, int x, int y) {
		// With no Paint, the colour set above does not tint the bitmap.
		canvas.drawBitmap(img.getBitmap(), x, y, null);
	}
}
