package javax.microedition.lcdui;

import com.sylelin.dorbezo.util.Device;

import java.util.Vector;

/**
 * A MIDP screen; its size is the UI's logical screen. MidletApp reads the commands and the
 * listener for the Android options menu.
 */
public abstract class Displayable {

	/**
	 * Never null. getCommands hands out this vector itself, so changes made through it show here.
	 */
	private Vector<Command> commands = new Vector<Command>();
	private CommandListener commandListener;

	/**
	 * Read from the UI on each call rather than stored.
	 */
	public int getWidth() {
		return Device.getInstance().getUI().getScreenWidth();
	}

	public int getHeight() {
		return Device.getInstance().getUI().getScreenHeight();
	}

	public Vector<Command> getCommands() {
		return commands;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}
}
