/*
 * Holds a soft button's labels, type and priority, all fixed at construction; the three-argument
 * constructor passes a null long label to the four-argument one, which checks the input.
 */
package javax.microedition.lcdui;

/**
 * A command shown as a soft button under the screen.
 */
public class Command {
	public static final int SCREEN = 1;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	public static final int HELP = 5;
	public static final int STOP = 6;
	public static final int EXIT = 7;
	public static final int ITEM = 8;

	private final String label;
	private final String longLabel;
	private final int commandType;
	private final int priority;

	public Command(String label, int commandType, int priority) {
		this(label, null, commandType, priority);
	}

	public Command(String shortLabel, String longLabel, int commandType, int priority) {
		// A null short label is refused, but a null long label is kept as given; the type must lie
		// in SCREEN..ITEM, that is 1 to 8, so 0 or 9 throws IllegalArgumentException.
		if (shortLabel == null) throw new NullPointerException();
		if (commandType < SCREEN || commandType > ITEM) throw new IllegalArgumentException();
		this.label = shortLabel;
		this.longLabel = longLabel;
		this.commandType = commandType;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public String getLongLabel() {
		return longLabel;
	}

	public int getCommandType() {
		return commandType;
	}

	public int getPriority() {
		return priority;
	}
}
