/*
 * Tests the MIDP media API on WAV data that wav generates. Players come from Manager.createPlayer,
 * and an Events listener queues each event with its data so that tests can wait for events in
 * order and check media times in microseconds. The tests cover loop counts, stopping and resuming
 * at the same position, VolumeControl clamping and sample scaling, and the timing of
 * Manager.playTone and Nokia Sound, which run behind a no-op on Manager.tones. They also check
 * that corrupt data or a mismatched type gives MediaException. wav is public and is reused by
 * ZenvarioTest.
 */
package javax.microedition.media;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import com.nokia.mid.sound.Sound;

/** Sound through the MIDP media API (needs an audio line: the ALSA null sink where no card is). */
public class MediaTest {

	/** A WAV of a 8 kHz 16-bit mono sine lasting ms milliseconds. */
	public static byte[] wav(int ms) throws Exception {
		// 8000 Hz, 16-bit, mono, signed, little-endian.
		AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
		// 8 samples per millisecond times 2 bytes, e.g. 60 ms gives 960 bytes, or 480 frames.
		byte[] pcm = new byte[16 * ms];
		for (int i = 0; i < pcm.length / 2; i++) {
			// Amplitude 8000 with a period of 6π ≈ 18.85 samples, which is about 424 Hz at 8 kHz.
			int s = (int) (8000 * Math.sin(i / 3.0));
			// Low byte first, then high byte, matching the little-endian format.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The length is counted in frames of 2 bytes each, hence the division by 2.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** The events a Player posts, with their data. */
	static class Events implements PlayerListener {
		final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

		public void playerUpdate(Player player, String event, Object data) {
			// The player argument is dropped, since each Events object serves only one player.
			queue.add(new Object[] { event, data });
		}

		Object[] next() throws InterruptedException {
			// Waits up to 3 s for the next event and fails on a timeout.
			Object[] e = queue.poll(3, TimeUnit.SECONDS);
			assertNotNull(e, "no event");
			return e;
		}

		Object expect(String event) throws InterruptedException {
			Object[] e = next();
			assertEquals(event, e[0]);
			// Returns the event's data so that callers can check media times or the source
			// control.
			return e[1];
		}
	}

	static Player player(int ms, Events events) throws Exception {
		Player p = Manager.createPlayer(new ByteArrayInputStream(wav(ms)), "audio/x-wav");
		// The listener is attached before start, so the first started event cannot be missed.
		p.addPlayerListener(events);
		return p;
	}

	@Test
	void wavPlaysStartedThenEndOfMediaOncePerLoop() throws Exception {
		Events events = new Events();
		Player p = player(60, events);
		// With a loop count of 2, the for loop below must see a started/endOfMedia pair for each
		// pass.
		p.setLoopCount(2);
		long start = System.nanoTime();
		p.start();
		for (int loop = 0; loop < 2; loop++) {
			// The data is media time in microseconds: 0 at the start of each loop and 60000 at the
			// end of the 60 ms clip.
			assertEquals(0L, events.expect("started"));
			assertEquals(60000L, events.expect("endOfMedia"));
		}
		assertTrue(System.nanoTime() - start >= 120_000_000L, "two plays take twice the length");
		// After the last loop the player is back in PREFETCHED, not closed.
		assertEquals(Player.PREFETCHED, p.getState());
		assertThrows(IllegalArgumentException.class, () -> p.setLoopCount(0));
		p.close();
		events.expect("closed");
		// A closed player refuses start with IllegalStateException.
		assertThrows(IllegalStateException.class, p::start);
	}

	@Test
	void stopPausesAndStartResumesAtThePosition() throws Exception {
		Events events = new Events();
		Player p = player(400, events);
		p.start();
		events.expect("started");
		Thread.sleep(150);
		p.stop();
		long stoppedAt = (Long) events.expect("stopped");
		// The stopped data is the position reached, strictly inside the 400000 µs clip.
		assertTrue(stoppedAt > 0 && stoppedAt < 400000, "stopped at " + stoppedAt);
		Thread.sleep(100);
		// Media time does not advance while the player is stopped.
		assertEquals(stoppedAt, p.getMediaTime());
		p.start();
		// Restarting resumes from stoppedAt, not from 0.
		assertEquals(stoppedAt, events.expect("started"));
		assertEquals(400000L, events.expect("endOfMedia"));
		p.close();
	}

	@Test
	void volumeControlSetsScalesAndMutes() throws Exception {
		Events events = new Events();
		// The cast reaches SampledPlayer's volume field, which does the actual sample scaling.
		SampledPlayer p = (SampledPlayer) player(20, events);
		VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
		// The control is found under both its short name and its fully qualified name, as one
		// object.
		assertSame(volume, p.getControl("javax.microedition.media.control.VolumeControl"));
		// setLevel returns the level it applied and clamps to 0..100. The first change posts
		// volumeChanged with the control as its data.
		assertEquals(40, volume.setLevel(40));
		assertSame(volume, events.expect("volumeChanged"));
		assertEquals(100, volume.setLevel(150));
		assertEquals(0, volume.setLevel(-3));
		volume.setLevel(50);
		byte[] out = new byte[2];
		// The 16-bit little-endian sample 1000 at level 50 scales to 500, so the level acts as a
		// linear percentage.
		p.volume.scale(new byte[] { (byte) 1000, (byte) (1000 >> 8) }, 0, out, 2);
		assertEquals(500, (out[0] & 0xFF) | (out[1] << 8));
		volume.setMute(true);
		assertTrue(volume.isMuted());
		assertEquals(50, volume.getLevel());
		// Muting zeroes the output while getLevel keeps reporting 50.
		p.volume.scale(new byte[] { (byte) 1000, (byte) (1000 >> 8) }, 0, out, 2);
		assertArrayEquals(new byte[2], out);
		p.close();
	}

	@Test
	void playToneLastsItsDurationWithoutBlockingAndChecksTheNote() throws Exception {
		long start = System.nanoTime();
		Manager.playTone(69, 150, 50);
		// A no-op queued behind the tone is not done right away, so playTone returned while the
		// tone was still playing; get() then waits out the tone.
		java.util.concurrent.Future<?> after = Manager.tones.submit(() -> { });
		assertFalse(after.isDone(), "playTone does not wait for the tone");
		after.get();
		assertTrue(System.nanoTime() - start >= 150_000_000L, "the tone lasts its duration");
		// Notes outside 0..127 and a non-positive duration are rejected.
		assertThrows(IllegalArgumentException.class, () -> Manager.playTone(128, 50, 50));
		assertThrows(IllegalArgumentException.class, () -> Manager.playTone(-1, 50, 50));
		assertThrows(IllegalArgumentException.class, () -> Manager.playTone(60, 0, 50));
	}

	@Test
	void nokiaToneSoundPlaysItsLoopCount() throws Exception {
		Sound sound = new Sound(440, 50);
		BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
		sound.setSoundListener((s, state) -> states.add(state));
		long start = System.nanoTime();
		// Three 50 ms tones played in turn must take at least 150 ms. The listener sees PLAYING
		// once and STOPPED once, not once per loop.
		sound.play(3);
		Manager.tones.submit(() -> { }).get();
		assertTrue(System.nanoTime() - start >= 150_000_000L, "three tones of 50 ms play in turn");
		assertEquals(Arrays.asList(Sound.SOUND_PLAYING, Sound.SOUND_STOPPED), Arrays.asList(states.toArray()));
	}

	@Test
	void corruptOrOtherDataGivesMediaException() throws Exception {
		byte[] good = wav(20);
		// A RIFF header followed by junk, a valid WAV cut to 30 bytes, and an empty stream each
		// give MediaException.
		for (byte[] bad : new byte[][] { "RIFF\0\0\0\0WAVEjunkjunkjunk".getBytes(), Arrays.copyOf(good, 30), new byte[0] })
			assertThrows(MediaException.class, () -> Manager.createPlayer(new ByteArrayInputStream(bad), "audio/x-wav"));
		// A valid WAV under the wrong content type also fails.
		assertThrows(MediaException.class, () -> Manager.createPlayer(new ByteArrayInputStream(good), "audio/midi"));
	}
}
