/*
 * Exercises the Zenvario Player by playing generated WAV clips and two-frequency tones and
 * checking the events it reports. One static listener, registered when the class loads, turns
 * every Player event into an (event, sound) pair on a shared queue. Each test makes Player calls
 * and then reads the events back in order with expect. After each test, silence stops playback and
 * empties the queue so that no event leaks into the next test. Audio data comes from
 * MediaTest.wav.
 */
package com.zenvario.media;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.MediaTest;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Zenvario Player plays Clips and DualTones through the MIDP media API. */
class ZenvarioTest {
	/**
	 * Shared by all tests and filled from the player's notifying thread, so it has to be a
	 * thread-safe blocking queue.
	 */
	static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	static {
		// Registered once for the whole class rather than per test, so expect sees events from
		// whichever test is running.
		Player.addPlayerListener((event, sound) -> events.add(new Object[] { event, sound }));
	}

	/**
	 * Waits up to 3 s for the next event and fails on a timeout. The event name is compared with
	 * equals, but the sound must be the very same object that was played.
	 */
	static void expect(String event, Object sound) throws InterruptedException {
		Object[] e = events.poll(3, TimeUnit.SECONDS);
		assertNotNull(e, "no event, expected " + event);
		assertEquals(event, e[0]);
		assertSame(sound, e[1]);
	}

	@AfterEach
	void silence() {
		// Stop comes first because stopping may itself post an event, which the clear that follows
		// then discards.
		Player.stop();
		events.clear();
	}

	@Test
	void clipFromBytesPlaysPausesResumesAndStops() throws Exception {
		Clip clip = new Clip(MediaTest.wav(60), "audio/x-wav", 1, 0);
		Player.play(clip, 1);
		expect("started", clip);
		expect("endOfMedia", clip);

		Clip longer = new Clip(MediaTest.wav(2000), "audio/x-wav", 1, 0);
		Player.play(longer, 1);
		expect("started", longer);
		Player.pause();
		expect("paused", longer);
		Player.resume();
		expect("started", longer);
		Player.stop();
		expect("stopped", longer);
		// After stop, no further event may arrive within 200 ms, so a stopped clip neither ends
		// nor restarts later.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS), "nothing plays after stop");
		// A play count of 0 is rejected.
		assertThrows(IllegalArgumentException.class, () -> Player.play(clip, 0));
	}

	@Test
	void clipFromResourceUriPlays(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("snd"));
		Files.write(dir.resolve("snd/beep.wav"), MediaTest.wav(40));
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The MIDlet delegate is removed and the context class loader is pointed at the temp dir,
		// so the resource: URI can only resolve from there. Both are restored in finally.
		Object delegate = MIDlet._delegate;
		MIDlet._delegate = null;
		try (URLClassLoader jar = new URLClassLoader(new java.net.URL[] { dir.toUri().toURL() })) {
			thread.setContextClassLoader(jar);
			Clip clip = new Clip("resource:/snd/beep.wav", "audio/x-wav", 1, 0);
			Player.play(clip, 1);
			expect("started", clip);
			expect("endOfMedia", clip);
			// The missing resource fails in the Clip constructor itself, so the data is loaded
			// when the Clip is built, not when it is played.
			assertThrows(IOException.class, () -> new Clip("resource:/snd/none.wav", "audio/x-wav", 1, 0));
		} finally {
			thread.setContextClassLoader(loader);
			MIDlet._delegate = (com.renverel.adapter.Controller) delegate;
		}
	}

	@Test
	void dualToneIsTheSumOfItsFrequenciesAndPlaysItsCycles() throws Exception {
		DualTone tone = new DualTone(440, 660, 60, 1, 0);
		// tone.data is a complete audio file that AudioSystem can parse, header included.
		AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(tone.data));
		float rate = in.getFormat().getSampleRate();
		byte[] pcm = in.readAllBytes();
		// Two bytes per sample for the tone's length, e.g. at 8000 Hz: 8000*60/1000 = 480 samples,
		// 960 bytes.
		assertEquals((int) (rate * 60 / 1000) * 2, pcm.length);
		// Decodes sample 17 as signed little-endian 16-bit: the low byte is masked to 0..255 and
		// the high byte keeps its sign through the shift.
		int n = 17, sample = (short) ((pcm[2 * n] & 0xFF) | (pcm[2 * n + 1] << 8));
		double t = 2 * Math.PI * n / rate;
		// Each sine has amplitude 12000 and the two are added; a tolerance of 1 allows for
		// rounding to a short.
		assertEquals((Math.sin(440 * t) + Math.sin(660 * t)) * 12000, sample, 1.0);

		long start = System.nanoTime();
		Player.play(tone, 2);
		expect("started", tone);
		expect("endOfMedia", tone);
		assertTrue(System.nanoTime() - start >= 120_000_000L, "two cycles of 60 ms");
	}

	@Test
	void higherPriorityPausesBackgroundClipWhichResumesAfter() throws Exception {
		Clip background = new Clip(MediaTest.wav(300), "audio/x-wav", 1, 0);
		Clip alert = new Clip(MediaTest.wav(40), "audio/x-wav", 2, 0);
		Player.playBackground(background, 1);
		expect("started", background);
		Player.play(alert, 1);
		expect("started", alert);
		expect("endOfMedia", alert);
		// Once the alert ends, the background clip reports started again and then plays to its own
		// end.
		expect("started", background);
		expect("endOfMedia", background);
	}
}
