package javax.microedition.media;

/**
 * Media could not be created or played: unsupported or corrupt data, or no audio device.
 */
public class MediaException extends Exception {

	public MediaException() {
		super();
	}

	public MediaException(String reason) {
		super(reason);
	}
}
