package com.nokia.mid.sound;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.MediaTest;

import org.junit.jupiter.api.Test;

/** A Nokia Sound made from WAV bytes plays and tells its listener. */
class SoundTest {

	@Test
	void wavSoundTellsPlayingThenStopped() throws Exception {
		Sound sound = new Sound(MediaTest.wav(60), Sound.FORMAT_WAV);
		BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
		sound.setSoundListener((s, state) -> states.add(state));
		sound.play(1);
		assertEquals(Sound.SOUND_PLAYING, states.poll(3, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, states.poll(3, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, sound.getState());
		sound.release();

		// loop 0 is endless; playing it again while it plays goes on
		sound.play(0);
		sound.play(1);
		Thread.sleep(300);
		sound.stop();
		assertTrue(states.stream().filter(s -> s == Sound.SOUND_PLAYING).count() >= 3, "looped");
		sound.release();
	}

	@Test
	void ringtoneScaleSetsTheOctave() {
		// header, version 1, no name, 1 pattern of 2 commands: scale 0 (A is 440 Hz), then note A
		String bits = "00000000" + "00000000" + "0000000" + "001" + "0000" + "00000001" + "000000000" + "00000010"
			+ "010" + "00" + "001" + "1010" + "010" + "00";
		byte[] ott = new byte[bits.length() / 8 + 2];
		for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') ott[i / 8] |= 0x80 >> (i % 8);
		assertEquals(69, new Converter(ott).getToneSequence()[4]);
	}
}
