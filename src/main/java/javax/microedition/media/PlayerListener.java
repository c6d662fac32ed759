package javax.microedition.media;

/**
 * Hears the events of a Player. STARTED, STOPPED and END_OF_MEDIA carry the media time (a Long,
 * in microseconds), VOLUME_CHANGED the VolumeControl, CLOSED null.
 */
public interface PlayerListener {
	String STARTED = "started";
	String STOPPED = "stopped";
	String END_OF_MEDIA = "endOfMedia";
	String CLOSED = "closed";
	String VOLUME_CHANGED = "volumeChanged";

	void playerUpdate(Player player, String event, Object eventData);
}
