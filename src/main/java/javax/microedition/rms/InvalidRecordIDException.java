package javax.microedition.rms;

/**
 * Thrown when a record ID is unknown or its record was deleted.
 */
public class InvalidRecordIDException extends RecordStoreException {

	public InvalidRecordIDException() {
		super();
	}

	public InvalidRecordIDException(String message) {
		super(message);
	}
}
