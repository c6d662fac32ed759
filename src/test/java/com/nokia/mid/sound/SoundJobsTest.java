package com.nokia.mid.sound;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.MediaJobsTest;

import org.junit.jupiter.api.Test;

/** J13: a Nokia Sound made from WAV bytes plays and tells its listener. */
class SoundJobsTest {

	@Test
	void wavSoundTellsPlayingThenStopped() throws Exception {
		Sound sound = new Sound(MediaJobsTest.wav(60), Sound.FORMAT_WAV);
		BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
		sound.setSoundListener((s, state) -> states.add(state));
		sound.play(1);
		assertEquals(Sound.SOUND_PLAYING, states.poll(3, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, states.poll(3, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, sound.getState());
		sound.release();
	}
}
