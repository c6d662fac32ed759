package javax.microedition.rms;

/**
 * Thrown when a named record store does not exist.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

	public RecordStoreNotFoundException() {
		super();
	}

	public RecordStoreNotFoundException(String message) {
		super(message);
	}
}
