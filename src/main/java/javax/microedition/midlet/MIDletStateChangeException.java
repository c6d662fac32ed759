package javax.microedition.midlet;

/**
 * Thrown by a MIDlet that refuses a requested state change.
 */
public class MIDletStateChangeException extends Exception {
	public MIDletStateChangeException() {
		super();
	}

	public MIDletStateChangeException(String message) {
		super(message);
	}
}
