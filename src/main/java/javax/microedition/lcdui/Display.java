package javax.microedition.lcdui;

import android.view.KeyEvent;
import android.view.View;

import com.sylelin.dorbezo.impl.CanvasImpl;
import com.sylelin.dorbezo.util.Device;

import javax.microedition.midlet.MIDlet;

/**
 * The one display: shows the current Canvas through the UI's CanvasImpl.
 */
public class Display {

	/**
	 * Made by the first getDisplay call. After free(), getInstance returns null until getDisplay
	 * runs again.
	 */
	private static Display instance;
	private Displayable current;

	private Display() {
	}

	/**
	 * The MIDlet argument is not used; every call returns the one shared instance.
	 */
	public static Display getDisplay(MIDlet m) {
		if (instance == null) {
			instance = new Display();
		}
		return instance;
	}

	public static Display getInstance() {
		return instance;
	}

	public static void free() {
		instance = null;
	}

	public Displayable getCurrent() {
		return current;
	}

	/**
	 * Hands a Canvas to CanvasImpl on the UI thread, gives it the focus so keys reach it, then
	 * notifies the canvas and repaints.
	 */
	public void setCurrent(Displayable d) {
		current = d;
		// A non-Canvas still becomes current, but nothing is shown for it.
		if (!(d instanceof Canvas)) {
			return;
		}
		final Canvas c = (Canvas) d;
		// The view is looked up on the calling thread; only the view changes below run on the UI
		// thread.
		final CanvasImpl view = Device.getInstance().getUI().canvasImpl;
		Device.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				view.setCanvas(c);
				view.setVisibility(View.VISIBLE);
				view.requestFocus();
				c.showNotify();
				c.repaint();
			}
		});
	}

	/** Puts the displayable back after a resume or a rotation. */
	public void setRotateCurrent(Displayable d) {
		if (d != null) {
			setCurrent(d);
		}
	}

	/** Back reaching the activity acts as the right soft key. */
	public void onKeyBack(int keyCode, KeyEvent event) {
		// A press and then a release at once, so the canvas sees a whole key stroke. Nothing
		// happens when no Canvas is current.
		if (current instanceof Canvas) {
			((Canvas) current).keyPressed_System(Device.soft_RightKey);
			((Canvas) current).keyReleased_System(Device.soft_RightKey);
		}
	}
}
