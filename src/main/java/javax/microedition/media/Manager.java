package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Makes the Players of the media API and plays single tones, on Java Sound.
 */
public final class Manager {
	/** Tones are generated as 16-bit mono samples at this rate */
	private static final AudioFormat TONE_FORMAT = new AudioFormat(44100, 16, 1, true, false);

	/** Tones play one after another on this thread, so tones played in a row are heard in turn */
	static final ExecutorService tones = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Manager tones");
		t.setDaemon(true);
		return t;
	});

	private Manager() {
	}

	/**
	 * A Player of WAV data, type "audio/x-wav" or "audio/wav" (null lets the data tell).
	 * 
	 * @throws MediaException if the type is another one or the data is not WAV that Java Sound
	 *             decodes
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null)
			throw new IllegalArgumentException("stream is null");
		if (type != null && !type.equalsIgnoreCase("audio/x-wav") && !type.equalsIgnoreCase("audio/wav"))
			throw new MediaException("Unsupported content type: " + type);
		byte[] data = stream.readAllBytes();
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			AudioFormat from = in.getFormat();
			AudioFormat pcm = new AudioFormat(from.getSampleRate(), 16, from.getChannels(), true, false);
			return new SampledPlayer(pcm, AudioSystem.getAudioInputStream(pcm, in).readAllBytes());
		} catch (Exception e) {
			throw new MediaException("Cannot decode WAV data: " + e);
		}
	}

	/**
	 * Plays a tone without waiting for it: MIDI note 0..127 (69 is A, 440 Hz), for duration
	 * milliseconds, at volume 0..100 (limited to that range). Tones played in a row follow one
	 * another.
	 * 
	 * @throws IllegalArgumentException if the note is out of range or the duration not positive
	 * @throws MediaException if there is no audio line
	 */
	public static void playTone(int note, int duration, int volume) throws MediaException {
		if (note < 0 || note > 127)
			throw new IllegalArgumentException("Note out of range: " + note);
		if (duration <= 0)
			throw new IllegalArgumentException("Duration not positive: " + duration);
		if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, TONE_FORMAT)))
			throw new MediaException("No audio line for tones");

		double frequency = 440 * Math.pow(2, (note - 69) / 12.0);
		int frames = (int) (TONE_FORMAT.getSampleRate() * duration / 1000);
		int fade = Math.min(frames / 2, (int) TONE_FORMAT.getSampleRate() / 200);
		byte[] samples = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			// A sine, faded in and out over 5 ms so it does not click.
			double envelope = Math.min(1, Math.min(i, frames - 1 - i) / (double) Math.max(1, fade));
			int s = (int) (Math.sin(2 * Math.PI * frequency * i / TONE_FORMAT.getSampleRate()) * envelope * 24000);
			samples[2 * i] = (byte) s;
			samples[2 * i + 1] = (byte) (s >> 8);
		}
		SampledPlayer player = new SampledPlayer(TONE_FORMAT, samples);
		player.volume.setLevel(volume);
		tones.execute(() -> {
			CountDownLatch end = new CountDownLatch(1);
			player.addPlayerListener((p, event, data) -> {
				if (PlayerListener.END_OF_MEDIA.equals(event))
					end.countDown();
			});
			try {
				player.start();
				end.await();
			} catch (MediaException | InterruptedException e) {
				System.err.println("playTone: could not play note " + note + ": " + e);
			}
			player.close();
		});
	}
}
