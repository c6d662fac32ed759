package com.zenvario.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A tone made of two frequencies sounding together, or a sequence of such tones.
 */
public class DualTone {

	/** The tones are made as 16-bit mono samples at this rate */
	private static final AudioFormat FORMAT = new AudioFormat(22050, 16, 1, true, false);

	/** The tones as WAV data, and their play priority */
	final byte[] data;
	final int priority;

	/**
	 * Creates a DualTone sequence from arrays of tone items.
	 * 
	 * @param freqAArray - first frequency of each tone
	 * @param freqBArray - second frequency of each tone
	 * @param durationArray - duration of each tone
	 * @param priority - play priority. Clips with a higher priority played over lower priority clips 
	 * @param vibration - vibration setting for the tone
	 */
	public DualTone(int[] freqAArray, int freqBArray[], int durationArray[], int priority, int vibration) {
		this.priority = priority;
		int frames = 0;
		for (int i = 0; i < durationArray.length; i++)
			frames += (int) (FORMAT.getSampleRate() * durationArray[i] / 1000);
		byte[] samples = new byte[frames * 2];
		int at = 0;
		for (int i = 0; i < durationArray.length; i++) {
			int end = at + (int) (FORMAT.getSampleRate() * durationArray[i] / 1000);
			for (int n = 0; at < end; at++, n++) {
				// Each duration in milliseconds is the sum of the two sines, half height each.
				double t = 2 * Math.PI * n / FORMAT.getSampleRate();
				int s = (int) ((Math.sin(freqAArray[i] * t) + Math.sin(freqBArray[i] * t)) * 12000);
				samples[2 * at] = (byte) s;
				samples[2 * at + 1] = (byte) (s >> 8);
			}
		}
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		try {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), FORMAT, frames),
					AudioFileFormat.Type.WAVE, wav);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		this.data = wav.toByteArray();
	}
	
	 /**
     * Creates a DualTone from a dual tone item.
     * 
     * @param freqA - first frequency of the tone
     * @param freqB - second frequency of the tone
     * @param duration - duration of the tone
     * @param priority - play priority. Clips with a higher priority played over lower priority clips 
     * @param vibration - vibration setting for the tone
     */
	public DualTone(int freqA, int freqB, int duration, int priority, int vibration) {
		this(new int[] { freqA }, new int[] { freqB }, new int[] { duration }, priority, vibration);
	}
	
}
