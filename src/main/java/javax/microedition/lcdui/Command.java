package javax.microedition.lcdui;

public class Command {

	private String label;
	private Image image;

	/**
	 * Only the label is kept: commandType and priority are dropped, and image is never set, so
	 * getImage always returns null.
	 */
	public Command(String label, int commandType, int priority) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/** The icon MidletApp puts on the options menu item; MIDP commands have none. */
	public Image getImage() {
		return image;
	}
}
