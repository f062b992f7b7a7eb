/*
 * Runs the game's lifecycle around one full-screen canvas: the constructor builds it and stores
 * the version property, startApp makes it current, pauseApp hides it, and destroyApp pauses it and
 * resets its timing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	// MIDlet version definition.
	// ------------------------------------------------------------------------
    public static String version=null;

	private MainCanvas canvas;

	// Default constructor
	// ------------------------------------------------------------------------
    public GameMidlet() {
		canvas = new MainCanvas(this);
		canvas.setFullScreenMode(true);
		// Initialize the version property
		version = new String(getAppProperty("MIDlet-Version"));
	}

	// MIDlet entry points
	// ------------------------------------------------------------------------
    @Override
    public void destroyApp(boolean unconditional) {
		canvas.pauseAndResetTiming();
	}

	@Override
	public void pauseApp() {
		// hideNotify is called only while the canvas is shown, so pausing an already hidden canvas
		// does nothing.
		if (! canvas.isHidden())
			canvas.hideNotify();
	}

	@Override
	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}
}
