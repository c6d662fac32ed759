package com.zenvario.media;

/**
 * A tone made of two frequencies sounding together, or a sequence of such tones.
 */
public class DualTone {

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
	}
	
}
