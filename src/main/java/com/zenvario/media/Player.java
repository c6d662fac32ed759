package com.zenvario.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * A class for playing sound Clips and DualTones.  It is equivalent to an Audio "program" in the 
 * MUGLET specification.
 */
public class Player {

	/** The sound playing, or paused by pause(); null when none */
	private static Playing current;
	/** A sound paused by a higher priority one (or a background one by any); resumed when that ends */
	private static Playing held;
	/** A sound waiting for a higher priority one to end */
	private static Playing next;

	private static final Vector<PlayerListener> listeners = new Vector<>();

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
		start(new Playing(audioClip, audioClip.data, audioClip.mediaType, audioClip.priority, cycles, false));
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
		start(new Playing(audioClip, audioClip.data, audioClip.mediaType, audioClip.priority, cycles, true));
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
		start(new Playing(dualTone, dualTone.data, "audio/x-wav", dualTone.priority, cycles, false));
	}

	/**
	 * Stops any sound or clip that is playing.
	 */
	public static void stop() {
		Playing stopped;
		synchronized (Player.class) {
			stopped = current;
			for (Playing p : new Playing[] { current, held, next })
				if (p != null)
					p.player.close();
			current = held = next = null;
		}
		if (stopped != null)
			fire(PlayerListener.STOPPED, stopped.sound);
	}
	
	/**
	 * Pauses any sound or clip that is playing.
	 */
	public static void pause() {
		Playing paused;
		synchronized (Player.class) {
			paused = current;
			if (paused == null || paused.player.getState() != javax.microedition.media.Player.STARTED)
				return;
			paused.pause();
		}
		fire(PlayerListener.PAUSED, paused.sound);
	}	
	
	/**
	 * Resumes any paused sound or clip.
	 */
	public static void resume() {
		Playing resumed;
		synchronized (Player.class) {
			resumed = current;
			if (resumed == null || resumed.player.getState() == javax.microedition.media.Player.STARTED)
				return;
			resumed.start();
		}
		fire(PlayerListener.STARTED, resumed.sound);
	}
	
	/**
	 * Adds a PlayerListener to get event information on the states of the Audio Clips.
	 * @param listener - the listener called on a state change event
	 */
	public static void addPlayerListener(PlayerListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	/**
	 * Plays a sound now, or after the higher priority one playing. A sound of lower priority, or
	 * a background one, is paused until the new one ends; another one is stopped.
	 */
	private static void start(Playing sound) {
		Playing stopped = null;
		synchronized (Player.class) {
			if (current != null && current.priority > sound.priority) {
				if (next != null)
					next.player.close();
				next = sound;
				return;
			}
			if (current != null && (current.priority < sound.priority || current.background)) {
				if (held != null)
					held.player.close();
				current.pause();
				held = current;
			} else if (current != null) {
				current.player.close();
				stopped = current;
			}
			sound.start();
			current = sound;
		}
		if (stopped != null)
			fire(PlayerListener.STOPPED, stopped.sound);
		fire(PlayerListener.STARTED, sound.sound);
	}

	/** A sound has played all its cycles: the one waiting plays, or the one held resumes. */
	private static void ended(Playing sound) {
		Playing following;
		synchronized (Player.class) {
			if (sound != current)
				return;
			sound.player.close();
			following = next != null ? next : held;
			if (following == next)
				next = null;
			else
				held = null;
			current = null;
		}
		fire(PlayerListener.END_OF_MEDIA, sound.sound);
		if (following != null)
			start(following);
	}

	private static void fire(String event, Object sound) {
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((PlayerListener) all[i]).playerUpdate(event, sound);
	}

	/** A Clip or DualTone on its way through a javax.microedition.media Player. */
	private static class Playing implements javax.microedition.media.PlayerListener {
		final Object sound;
		final int priority;
		final boolean background;
		final javax.microedition.media.Player player;

		/**
		 * @throws IllegalArgumentException if the data cannot be played or cycles is 0 or below -1
		 *             (-1 plays forever)
		 */
		Playing(Object sound, byte[] data, String mediaType, int priority, int cycles, boolean background) {
			this.sound = sound;
			this.priority = priority;
			this.background = background;
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(data), mediaType);
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot play " + sound + ": " + e.getMessage());
			}
			player.setLoopCount(cycles);
			player.addPlayerListener(this);
		}

		void start() {
			try {
				player.start();
			} catch (javax.microedition.media.MediaException e) {
				throw new IllegalArgumentException("Cannot play " + sound + ": " + e.getMessage());
			}
		}

		void pause() {
			try {
				player.stop();
			} catch (javax.microedition.media.MediaException e) {
				System.err.println("Player: could not pause: " + e);
			}
		}

		public void playerUpdate(javax.microedition.media.Player p, String event, Object data) {
			// An end of media while still started is the end of one cycle of several.
			if (END_OF_MEDIA.equals(event) && p.getState() != javax.microedition.media.Player.STARTED)
				ended(this);
		}
	}
	
}
