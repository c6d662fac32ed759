package javax.microedition.rms;

/**
 * Thrown when a record store is used after it was closed.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

	public RecordStoreNotOpenException() {
		super();
	}

	public RecordStoreNotOpenException(String message) {
		super(message);
	}
}
