package com.zenvario.media;

import java.io.IOException;

/**
 * A Clip container.  Every instance of a clip must correspond to data in one codec type. Only audio codecs supported.
 */
public class Clip {

	/**
	 * Creates a MUGLET Clip from a resource URI.
	 * <p>
	 * This URI can access deployed resources using the relative URI "resource:" format.
	 * 
	 * @param resourceURI - the absolute or the "resource:" relative format URI
	 * @param mediaType - the media type of the clip data
	 * @param priority - play priority. Clips with a higher priority played over lower priority clips 
	 * @param vibration - vibration setting for the clip
	 * 
	 * @throws IOException
	 * <p>
	 *            If resourceURI cannot be found.
	 */
	public Clip(java.lang.String resourceURI, java.lang.String mediaType,
			int priority, int vibration) throws IOException {
	}

	/**
	 * Creates a MUGLET Clip from the bytes of a resource.
	 * 
	 * @param resourceBytes - the bytes that defined the clip.
	 * @param mediaType - the media type of the clip data
	 * @param priority - play priority. Clips with a higher priority played over lower priority clips 
	 * @param vibration - vibration setting for the clip
	 * 
	 * @throws IOException
	 * <p>
	 *            If resourceBytes cannot be read.
	 */
	public Clip(byte[] resourceBytes, java.lang.String mediaType,
			int priority, int vibration) throws IOException {
	}

}
