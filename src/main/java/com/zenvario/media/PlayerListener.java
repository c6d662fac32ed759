package com.zenvario.media;

/**
 * Hears the state changes of the Clips and DualTones that the Player plays.
 */
public interface PlayerListener {
	/** The sound started, or resumed after a pause */
	String STARTED = "started";
	/** The sound was paused */
	String PAUSED = "paused";
	/** The sound was stopped before its end */
	String STOPPED = "stopped";
	/** The sound played all its cycles */
	String END_OF_MEDIA = "endOfMedia";

	/**
	 * @param event - one of the event strings above
	 * @param sound - the Clip or DualTone whose state changed
	 */
	void playerUpdate(String event, Object sound);
}
