package com.sylelin.dorbezo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sylelin.dorbezo.impl.CanvasImpl;

/**
 * On-screen keypad laid over the whole layout: the phone keys and the two soft keys, sent to the
 * CanvasImpl as Android key codes. A touch that hits no key falls through to the views below.
 */
public class MultiControl extends View {
	// Soft keys first, then 1..9, *, 0, #; star and pound use CanvasImpl's own codes.
	static final int[] CODES = {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK,
		KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
		KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
		CanvasImpl.DEVICE_KEY_STAR, KeyEvent.KEYCODE_0, CanvasImpl.DEVICE_KEY_POUND};
	/**
	 * LABELS, CODES and rects must stay in the same order, index for index.
	 */
	static final String[] LABELS = {"MENU", "BACK", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
	private final Rect[] rects = new Rect[CODES.length];
	// pointer id -> Android key code held by that finger
	private final SparseIntArray down = new SparseIntArray();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CanvasImpl canvasImpl;
	private boolean landscape;
	private int gx, gy, gw, gh;

	public MultiControl(Context context, CanvasImpl canvasImpl) {
		super(context);
		this.canvasImpl = canvasImpl;
		for (int i = 0; i < rects.length; i++)
			rects[i] = new Rect();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(2);
	}
	public void initPortrait(int x, int y, int w, int h) {
		init(false, x, y, w, h);
	}
	public void initLandscape(int x, int y, int w, int h) {
		init(true, x, y, w, h);
	}
	// x, y, w, h are the game screen's place and size; the keys are placed again on each resize.
	private void init(boolean landscape, int x, int y, int w, int h) {
		this.landscape = landscape;
		gx = x;
		gy = y;
		gw = w;
		gh = h;
		place(getWidth(), getHeight());
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		place(w, h);
	}
	/**
	 * Portrait: five rows (MENU BACK, 1-3, 4-6, 7-9, * 0 #) across the width at the bottom, sharing
	 * the room below the game screen, but no lower than an eighth of the width each, so they rise
	 * over the screen's lower part when the room is small. Landscape: three rows filling each side
	 * strip, MENU and 1-6 on the left, BACK, 7-9 and * 0 # on the right.
	 */
	private void place(int vw, int vh) {
		if (landscape) {
			// gx is the left strip's width and rx is where the right strip starts. Each strip has
			// three rows of a third of the height.
			int kh = vh / 3, rx = gx + gw;
			row(0, 0, kh, gx, 0);
			row(0, kh, kh, gx, 2, 3, 4);
			row(0, 2 * kh, kh, gx, 5, 6, 7);
			row(rx, 0, kh, vw - rx, 1);
			row(rx, kh, kh, vw - rx, 8, 9, 10);
			row(rx, 2 * kh, kh, vw - rx, 11, 12, 13);
		} else {
			// For example, with vw 240, vh 400, gy 0 and gh 320, the room gives 80 / 5 = 16 and
			// the floor is 240 / 8 = 30. So kh is 30 and top is 250, which puts the keys over the
			// screen's lower 70 pixels.
			int kh = Math.max((vh - gy - gh) / 5, vw / 8), top = vh - 5 * kh;
			row(0, top, kh, vw, 0, 1);
			for (int r = 0; r < 4; r++)
				row(0, top + (r + 1) * kh, kh, vw, 2 + 3 * r, 3 + 3 * r, 4 + 3 * r);
		}
	}
	// Splits one row of the given width evenly among the keys (indexes into CODES).
	private void row(int left, int top, int kh, int width, int... keys) {
		for (int i = 0; i < keys.length; i++)
			rects[keys[i]].set(left + width * i / keys.length, top, left + width * (i + 1) / keys.length, top + kh);
	}
	/** The Android key code of the key under the point, or 0 when it hits none. */
	int keyAt(float x, float y) {
		// The first matching rect wins. A rect still empty from the constructor contains no point.
		for (int i = 0; i < rects.length; i++)
			if (rects[i].contains((int) x, (int) y))
				return CODES[i];
		return 0;
	}
	@Override
	protected void onDraw(Canvas g) {
		for (int i = 0; i < rects.length; i++) {
			Rect r = rects[i];
			// Keys that have not been placed yet are not drawn.
			if (r.isEmpty())
				continue;
			// A key stays lit while any finger still holds it.
			boolean on = down.indexOfValue(CODES[i]) >= 0;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(on ? 0xF0FFB000 : 0xA0303030);
			g.drawRect(r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFFFFFFFF);
			g.drawRect(r, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(on ? 0xFF000000 : 0xFFFFFFFF);
			paint.setTextSize(Math.min(r.height() * 0.4f, r.width() * 0.25f));
			// ascent is negative, so subtracting half of ascent plus descent centres the text
			// vertically on the rect.
			g.drawText(LABELS[i], r.exactCenterX(), r.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int i = e.getActionIndex(), id = e.getPointerId(i), code;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			code = keyAt(e.getX(i), e.getY(i));
			// Returning false on the first down lets the touch reach the views below. This view
			// then gets none of the rest of that gesture.
			if (code == 0)
				return false;
			down.put(id, code);
			canvasImpl.onKeyEvent(code, CanvasImpl.STATES_PRESS);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A finger that went down off every key has no entry, so get gives 0 and the up is
			// passed on.
			code = down.get(id);
			if (code == 0)
				return false;
			down.delete(id);
			canvasImpl.onKeyEvent(code, CanvasImpl.STATES_RELEASE);
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel releases every held key, so the game is not left with a key stuck down.
			for (int k = 0; k < down.size(); k++)
				canvasImpl.onKeyEvent(down.valueAt(k), CanvasImpl.STATES_RELEASE);
			down.clear();
			break;
		default:
			// Moves are consumed, but a finger sliding onto another key keeps its first key.
			return true;
		}
		invalidate();
		return true;
	}
}
