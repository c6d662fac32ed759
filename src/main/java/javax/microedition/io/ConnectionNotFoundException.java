package javax.microedition.io;

/**
 * Thrown by MIDlet.platformRequest when the platform cannot handle a URL. MIDlets catch it, so the
 * class must exist for them to load.
 */
public class ConnectionNotFoundException extends java.io.IOException {
	public ConnectionNotFoundException() {
	}

	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
