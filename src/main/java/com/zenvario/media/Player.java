package com.zenvario.media;

/**
 * A class for playing sound Clips and DualTones.  It is equivalent to an Audio "program" in the 
 * MUGLET specification.
 */
public class Player {
	/**
	 * Plays a clip.  If audio higher priority is already playing and a background clip is in the
	 * paused play state, it will be played next. If a lower priority is playing, and this clip is of
	 * higher priority, this will play and the lower priority will be paused.
	 * @param audioClip - a audio clip
	 * @param cycles - number of times the clip will be played.  If one (1) it will be played just once.
	 * @throws IllegalArgumentException If AudioClip is not compatible with the current play state.
	 * @see Clip
	 */
	public static void play(Clip audioClip, int cycles) throws java.lang.IllegalArgumentException {
	}

	/**
	 * Plays a clip as a possible background audio.  If audio of higher priority is already playing, 
	 * it will be played next. If a lower priority is playing, and this clip is of higher priority,
	 * this will play and the lower priority will be paused.
	 * 
	 * @param audioClip - a audio clip
	 * @param cycles - number of times the clip will be played.  If one (1) it will be played just once.
	 * @throws IllegalArgumentException If AudioClip is not compatible with the current play state.
	 * @see Clip
	 */	
	public static void playBackground(Clip audioClip, int cycles) throws java.lang.IllegalArgumentException {
	}	
	
	/**
	 * Plays a dual tone.  If audio higher priority is already playing and a background clip is in the
	 * paused play state, it will be played next. If a lower priority is playing, and this tone is of
	 * higher priority, this will play and the lower priority will be paused.
	 * @param dualTone - a dualtone sound clip
	 * @param cycles - number of times the tone will be played.  If one (1) it will be played just once.
	 * @throws IllegalArgumentException If the DualTone is not compatible with the current play state.
	 * @see DualTone
	 */
	public static void play(DualTone dualTone, int cycles) throws java.lang.IllegalArgumentException {
	}

	/**
	 * Stops any sound or clip that is playing.
	 */
	public static void stop() {
	}
	
	/**
	 * Pauses any sound or clip that is playing.
	 */
	public static void pause() {
	}	
	
	/**
	 * Resumes any paused sound or clip.
	 */
	public static void resume() {
	}
	
	/**
	 * Adds a PlayerListener to get event information on the states of the Audio Clips.
	 * @param listener - the listener called on a state change event
	 */
	public static void addPlayerListener(PlayerListener listener) {
	}
	
}
