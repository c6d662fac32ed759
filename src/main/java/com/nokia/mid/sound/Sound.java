/*
 * Plays either WAV data through an MMAPI Player or a single frequency/duration tone through
 * Manager.playTone, and reports changes between playing and stopped to an optional SoundListener.
 * For WAV, state follows the player's events through playerUpdate; for a tone, play sets PLAYING,
 * plays the tone loop times, then sets STOPPED. Only WAV data gets a player; other formats just
 * log. Gain is kept on a 0..255 scale and mapped to a 0..100 volume.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Sound implements PlayerListener {
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV  = 5;
	
	public static final int SOUND_PLAYING      = 0;
	public static final int SOUND_STOPPED      = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int    type   = -1;
	private int    state  = SOUND_UNINITIALIZED;
	/**
	 * A value of -1 in freq or duration means there is no tone; play takes the tone path only when
	 * both are above -1.
	 */
	private int    freq  = -1;
	private long   duration = -1;
	private int    gain  = 50;
	private Player player = null;
	private SoundListener listener = null;
	
	private Converter tones = null;
	
	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	/**
	 * Clearing player sends later play calls to the tone path; with no player, setGain(100) only
	 * records the gain.
	 */
	public void init(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
		this.player   = null;
		setGain(100);
	}
	
	public void init(byte[] data, int type) {
		try {
			if(type == FORMAT_WAV) {
				freq = -1;
				duration = -1;
				
				this.type   = type;
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
				player.addPlayerListener(this);
				setGain(100);
			} else if(type == FORMAT_TONE) {
                System.err.println("Sound.init: Nokia ringtone format is currently unsupported");
			} else {
                System.err.println("Sound.init: unknown format");
			}
            
			// Also reached for unsupported formats; if anything above throws, state stays as it
			// was.
			state = SOUND_STOPPED;
		} catch (Throwable t) {
			System.err.println("Could not load sound: ");
			t.printStackTrace();
		}
	}
	
	public int getState() {
		return state;
	}

	public void play(int loop) {
		if (player != null) {
			// Nokia's loop 0 is endless, which MMAPI writes -1 (it rejects 0). A sound that is still
			// playing keeps playing, as a started player takes no new loop count.
			if (player.getState() != Player.STARTED)
				player.setLoopCount(loop == 0 ? -1 : loop);
			try {
				player.start();
			} catch (MediaException e) {
				System.err.println("play: could not start player: " + e);
			}
		} else if (freq > -1 && duration > -1) {
			state = SOUND_PLAYING;
			fireSoundChanged();
			// A loop count of 0 or less plays nothing but still reports PLAYING, then STOPPED.
			// Example: 880 Hz gives note 81, and gain 255 gives volume 100.
			for(int i=0; i<loop; i++) {
				try {
					// freq is in Hz; playTone takes the nearest MIDI note (69 is 440 Hz).
					// gain is 0..255, the tone's volume 0..100.
					Manager.playTone((int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2)), (int) duration, gain * 100 / 255);
				} catch (MediaException | IllegalArgumentException e) {
					System.err.println("play: could not play tone: " + freq + " : " + duration + " : " + e);
				}
			}
			state = SOUND_STOPPED;
			fireSoundChanged();
		}
	}

	/**
	 * Has no effect on the tone path, which has no player.
	 */
	public void stop() {
		if (player != null) {
			
			try {
				player.stop();
			} catch (MediaException e) {
				System.err.println("stop: could not stop player: " + e);
			}
		}
	}

	public void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {
				System.err.println("resume: could not resume player: " + e);
			}
		}
	}

	public void release() {
		stop();
		if (player != null) {
			player.deallocate();
		}
	}

	// gain ranges from 0 to 255
	public void setGain(int gain) {
		this.gain = gain;

		// Integer division truncates: gain 128 gives 12800 / 255 = 50. Without a VolumeControl the
		// value only affects later tones.
		if (player != null) {
			VolumeControl p = (VolumeControl) player
					.getControl("VolumeControl");
			if (p != null) {
				// Volume level ranges from 0 to 100.
				
				p.setLevel(gain * 100 / 255);
			}
		}
	}
	
	public int getGain() {
		return gain;
	}
	
	private void fireSoundChanged() {
		if(listener != null) {
			listener.soundStateChanged(this, state);
		}
	}
	
	public void setSoundListener(SoundListener inListener) {
		listener = inListener;
	}

	public void playerUpdate(Player inPlayer, String inEvent, Object inData) {
		// STOPPED, END_OF_MEDIA and STARTED are PlayerListener's event names; any other event
		// leaves state unchanged.
		if(STOPPED.equals(inEvent) || END_OF_MEDIA.equals(inEvent)) {
			state = SOUND_STOPPED;
			fireSoundChanged();
		} else if(STARTED.equals(inEvent)) {
			state = SOUND_PLAYING;
			fireSoundChanged();
		}

	}
	
	/**
	 * Returns 8 for any requested <code>type</code>.
	 */
	public static int getConcurrentSoundCount(int type) {
		return 8;
	}

	public static int[] getSupportedFormats() {
		return new int[] { FORMAT_WAV };
	}
}
