package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A Player of 16-bit signed little-endian samples on a Java Sound line. A thread of its own writes
 * the samples, scaled by the volume, at most LEAD milliseconds ahead of the clock, so the
 * position follows the sound heard even on a device that takes data faster than it plays it
 * (such as the ALSA null sink).
 */
class SampledPlayer implements Player {
	/** How far ahead of the clock samples are written, in milliseconds */
	private static final int LEAD = 60;

	private final AudioFormat format;
	private final byte[] samples;
	private final Vector<PlayerListener> listeners = new Vector<>();
	final Volume volume = new Volume();

	private int state = UNREALIZED;
	private int loopCount = 1;
	/** Plays left, the current one included; -1 forever */
	private int loopsLeft = 1;
	/** Byte offset in samples of the next write */
	private int position;
	private SourceDataLine line;
	/** The thread writing to the line; null when not started */
	private Thread thread;
	/** When the current run started (System.nanoTime) and the bytes written since */
	private long runStart, runWritten;

	SampledPlayer(AudioFormat format, byte[] samples) {
		this.format = format;
		this.samples = samples;
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state != REALIZED)
			return;
		try {
			line = AudioSystem.getSourceDataLine(format);
			line.open(format, bytes(LEAD * 2));
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			line = null;
			throw new MediaException("No audio line for " + format + ": " + e.getMessage());
		}
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		long time;
		Thread writer;
		synchronized (this) {
			prefetch();
			if (state == STARTED)
				return;
			if (position == samples.length)
				position = 0;
			state = STARTED;
			line.start();
			runStart = System.nanoTime();
			runWritten = 0;
			writer = thread = new Thread(this::play, "Player");
			writer.setDaemon(true);
			time = getMediaTime();
		}
		// The writer starts after STARTED is posted, so its END_OF_MEDIA always comes later.
		fire(PlayerListener.STARTED, Long.valueOf(time));
		writer.start();
	}

	public void stop() throws MediaException {
		checkOpen();
		halt();
	}

	/** Stops if started and posts STOPPED. */
	private void halt() {
		long time;
		synchronized (this) {
			if (state != STARTED)
				return;
			// The samples written but not heard yet play again on the next start.
			position -= Math.min(position, bytes(ahead()));
			state = PREFETCHED;
			thread = null;
			line.stop();
			line.flush();
			time = getMediaTime();
		}
		fire(PlayerListener.STOPPED, Long.valueOf(time));
	}

	public void deallocate() {
		checkOpen();
		halt();
		synchronized (this) {
			if (state == PREFETCHED) {
				line.close();
				line = null;
				state = REALIZED;
			}
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED)
				return;
		}
		deallocate();
		synchronized (this) {
			state = CLOSED;
		}
		fire(PlayerListener.CLOSED, null);
		listeners.clear();
	}

	public synchronized void setLoopCount(int count) {
		checkOpen();
		if (state == STARTED)
			throw new IllegalStateException("Player is started");
		if (count == 0 || count < -1)
			throw new IllegalArgumentException("Invalid loop count: " + count);
		loopCount = loopsLeft = count;
	}

	public synchronized long getMediaTime() {
		checkOpen();
		return time(state == STARTED ? position - Math.min(position, bytes(ahead())) : position);
	}

	/** The media time, in microseconds, at a byte offset in samples. */
	private long time(int offset) {
		return offset / format.getFrameSize() * 1000000L / (long) format.getFrameRate();
	}

	public synchronized int getState() {
		return state;
	}

	public void addPlayerListener(PlayerListener playerListener) {
		checkOpen();
		if (playerListener != null && !listeners.contains(playerListener))
			listeners.addElement(playerListener);
	}

	public void removePlayerListener(PlayerListener playerListener) {
		checkOpen();
		listeners.removeElement(playerListener);
	}

	public Control getControl(String controlType) {
		checkOpen();
		if ("VolumeControl".equals(controlType)
				|| "javax.microedition.media.control.VolumeControl".equals(controlType))
			return volume;
		return null;
	}

	/** The body of the writing thread: every loop, then the end of media. */
	private void play() {
		Thread me = Thread.currentThread();
		byte[] buffer = new byte[bytes(20)];
		SourceDataLine out;
		while (true) {
			int n;
			long end = -1;
			synchronized (this) {
				if (thread != me)
					return;
				out = line;
				if (position == samples.length) {
					if (loopsLeft == 1 || samples.length == 0)
						break;
					if (loopsLeft > 1)
						loopsLeft--;
					end = time(position);
					position = 0;
				}
				n = Math.min(buffer.length, samples.length - position);
				volume.scale(samples, position, buffer, n);
				position += n;
				runWritten += n;
			}
			if (end >= 0) {
				fire(PlayerListener.END_OF_MEDIA, Long.valueOf(end));
				fire(PlayerListener.STARTED, Long.valueOf(0));
			}
			out.write(buffer, 0, n);
			sleep(ahead() - LEAD);
		}
		// Wait until the line has played what it holds (drain takes far longer on some sinks).
		sleep(ahead());
		for (int i = 0; i < LEAD && out.available() < out.getBufferSize(); i += 5)
			sleep(5);
		long time;
		synchronized (this) {
			if (thread != me)
				return;
			thread = null;
			state = PREFETCHED;
			loopsLeft = loopCount;
			line.stop();
			time = getMediaTime();
		}
		fire(PlayerListener.END_OF_MEDIA, Long.valueOf(time));
	}

	/** How many milliseconds of the written samples are not heard yet. */
	private synchronized long ahead() {
		if (state != STARTED)
			return 0;
		long written = runWritten * 1000 / ((long) format.getFrameRate() * format.getFrameSize());
		return Math.max(0, written - (System.nanoTime() - runStart) / 1000000);
	}

	/** The bytes of whole frames that last the given milliseconds. */
	private int bytes(long millis) {
		return (int) (millis * (long) format.getFrameRate() / 1000) * format.getFrameSize();
	}

	private static void sleep(long millis) {
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private synchronized void checkOpen() {
		if (state == CLOSED)
			throw new IllegalStateException("Player is closed");
	}

	private void fire(String event, Object data) {
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((PlayerListener) all[i]).playerUpdate(this, event, data);
	}

	/**
	 * The Player's volume: it scales the samples as they are written, so a change is heard
	 * within LEAD milliseconds, on any line.
	 */
	class Volume implements VolumeControl {
		private int level = 100;
		private boolean muted;

		public void setMute(boolean mute) {
			synchronized (SampledPlayer.this) {
				if (muted == mute)
					return;
				muted = mute;
			}
			fire(PlayerListener.VOLUME_CHANGED, this);
		}

		public boolean isMuted() {
			synchronized (SampledPlayer.this) {
				return muted;
			}
		}

		public int setLevel(int newLevel) {
			newLevel = Math.max(0, Math.min(100, newLevel));
			synchronized (SampledPlayer.this) {
				if (level == newLevel)
					return level;
				level = newLevel;
			}
			fire(PlayerListener.VOLUME_CHANGED, this);
			return newLevel;
		}

		public int getLevel() {
			synchronized (SampledPlayer.this) {
				return level;
			}
		}

		/** Copies n bytes of samples from offset into to, scaled by the level. */
		void scale(byte[] from, int offset, byte[] to, int n) {
			int factor = muted ? 0 : level;
			for (int i = 0; i + 1 < n; i += 2) {
				int sample = (short) ((from[offset + i] & 0xFF) | (from[offset + i + 1] << 8)) * factor / 100;
				to[i] = (byte) sample;
				to[i + 1] = (byte) (sample >> 8);
			}
		}
	}
}
