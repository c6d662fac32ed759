package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The output volume of a Player, on a linear scale from 0 (silence) to 100. Each change is
 * posted to the Player's listeners as VOLUME_CHANGED.
 */
public interface VolumeControl extends Control {

	/** Mutes or unmutes the Player; the level is kept. */
	void setMute(boolean mute);

	boolean isMuted();

	/** Sets the level, limited to 0..100, and returns the level set. */
	int setLevel(int level);

	int getLevel();
}
