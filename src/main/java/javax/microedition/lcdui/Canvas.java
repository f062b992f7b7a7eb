package javax.microedition.lcdui;

import android.os.Looper;

import com.sylelin.dorbezo.impl.CanvasImpl;
import com.sylelin.dorbezo.impl.GraphicsImpl;
import com.sylelin.dorbezo.util.Device;

/**
 * MIDP Canvas shown by CanvasImpl: CanvasImpl hands in keys, touches and its offscreen buffer
 * through the _System methods.
 */
public abstract class Canvas extends Displayable {
	/**
	 * These are game action values, not key codes. getGameAction maps key codes into them.
	 */
	public static final int UP = 1;
	public static final int DOWN = 6;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int FIRE = 8;
	public static final int GAME_A = 9;
	public static final int GAME_B = 10;
	public static final int GAME_C = 11;
	public static final int GAME_D = 12;
	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	/** Drawing on CanvasImpl's buffer; CanvasImpl clears it after each frame. */
	public Graphics graphics;

	private final Object painted = new Object();

	protected Canvas() {
	}

	/**
	 * Arrows -1..-5 and the keys 2, 4, 6, 8, 5 give the game actions; other keys of the device
	 * give 0, and an unknown code is refused.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case CanvasImpl.KEY_UP: case KEY_NUM2: return UP;
		case CanvasImpl.KEY_DOWN: case KEY_NUM8: return DOWN;
		case CanvasImpl.KEY_LEFT: case KEY_NUM4: return LEFT;
		case CanvasImpl.KEY_RIGHT: case KEY_NUM6: return RIGHT;
		case CanvasImpl.KEY_FIRE: case KEY_NUM5: return FIRE;
		// -6 and -7 are accepted as device keys that have no game action.
		case -6: case -7: case KEY_NUM0: case KEY_NUM1: case KEY_NUM3: case KEY_NUM7:
		case KEY_NUM9: case KEY_STAR: case KEY_POUND:
			return 0;
		default:
			// Any other code throws rather than giving 0.
			throw new IllegalArgumentException("keyCode " + keyCode);
		}
	}

	/**
	 * The repaint goes through the CanvasImpl held by Device's UI, not through this object.
	 */
	public final void repaint() {
		Device.getInstance().getUI().canvasImpl.repaint();
	}

	/**
	 * Waits for the pending paint, which runs on the UI thread, for one frame at most, so a game
	 * loop that repaints without sleeping keeps to the frame rate.
	 */
	public final void serviceRepaints() {
		// On the UI thread, waiting would hold up the very paint it waits for, so it returns at
		// once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return;
		}
		synchronized (painted) {
			try {
				// The wait lasts at most 20 ms. Any finished paint wakes it, and an interrupt is
				// ignored.
				painted.wait(20);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setFullScreenMode(boolean mode) {
	}

	protected void hideNotify() {
	}

	protected void showNotify() {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected abstract void paint(Graphics g);

	/**
	 * The _System methods are CanvasImpl's entry points. They only forward, so the game's
	 * overrides receive the events.
	 */
	public void keyPressed_System(int keyCode) {
		keyPressed(keyCode);
	}

	public void keyReleased_System(int keyCode) {
		keyReleased(keyCode);
	}

	public void pointerPressed_System(int x, int y) {
		pointerPressed(x, y);
	}

	public void pointerReleased_System(int x, int y) {
		pointerReleased(x, y);
	}

	public void pointerDragged_System(int x, int y) {
		pointerDragged(x, y);
	}

	public void paint_System(android.graphics.Canvas g) {
		// A new Graphics is made only when the Android canvas changes. Otherwise the old one is
		// kept, along with its clip save level.
		if (graphics == null || graphics.getImpl().getCanvas() != g) {
			graphics = new Graphics(new GraphicsImpl(g));
		}
		paint(graphics);
		// The notify comes after paint returns, so waiters see a finished frame.
		synchronized (painted) {
			painted.notifyAll();
		}
	}
}
