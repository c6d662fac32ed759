package com.nokia.mid.sound;

/**
 * Hears the state changes of a Sound (SOUND_PLAYING, SOUND_STOPPED).
 */
public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
