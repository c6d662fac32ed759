package javax.microedition.media;

/**
 * Plays media. Its state moves UNREALIZED, REALIZED, PREFETCHED (holds the audio line), STARTED,
 * and back to PREFETCHED when stopped or at the end of media; CLOSED is final. Every method but
 * getState and close throws IllegalStateException once the Player is closed.
 */
public interface Player {
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;
	int CLOSED = 0;

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	/** Starts playing where the Player stopped, or from the beginning after the end of media. */
	void start() throws MediaException;

	/** Pauses at the current position. */
	void stop() throws MediaException;

	/** Stops and gives the audio line back; the Player is REALIZED again. */
	void deallocate();

	void close();

	/**
	 * How many times start plays the media: 1 by default, -1 forever; 0 throws
	 * IllegalArgumentException, and so does a STARTED Player IllegalStateException.
	 */
	void setLoopCount(int count);

	/** The position in the media, in microseconds. */
	long getMediaTime();

	int getState();

	void addPlayerListener(PlayerListener playerListener);

	void removePlayerListener(PlayerListener playerListener);

	/**
	 * The control of that name ("VolumeControl" or its full name), or null if there is none.
	 */
	Control getControl(String controlType);
}
