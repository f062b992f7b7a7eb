package javax.microedition.midlet;

import com.sylelin.dorbezo.util.Device;

/**
 * MIDP MIDlet; the bridge's MidletApp drives it through the _System methods.
 */
public abstract class MIDlet {

	protected MIDlet() {
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/** A property of the descriptor, MANIFEST.MF. */
	public final String getAppProperty(String key) {
		return Device.getInstance().getAppProperty(key);
	}

	/** Ends the app on the UI thread: sound closed, temporary files removed, activity finished. */
	public final void notifyDestroyed() {
		// On the UI thread this runs at once. From any other thread it only posts the destroy and
		// returns before it happens.
		Device.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Device.getInstance().destroy();
			}
		});
	}

	/**
	 * Public entry points for the bridge, because the lifecycle methods are protected.
	 */
	public void startApp_System() {
		startApp();
	}

	public void pauseApp_System() {
		pauseApp();
	}

	public void destroyApp_System(boolean unconditional) {
		destroyApp(unconditional);
	}
}
