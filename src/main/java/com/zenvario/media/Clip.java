package com.zenvario.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.midlet.MIDlet;

/**
 * A Clip container.  Every instance of a clip must correspond to data in one codec type. Only audio codecs supported.
 */
public class Clip {

	/** The clip's data, its media type and its play priority */
	final byte[] data;
	final String mediaType;
	final int priority;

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
		this(read(resourceURI), mediaType, priority, vibration);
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
		if (resourceBytes == null)
			throw new IOException("Clip: no bytes");
		this.data = resourceBytes;
		this.mediaType = mediaType;
		this.priority = priority;
	}

	/**
	 * The bytes at a URI: "resource:path" is a resource of the MIDlet's JAR (found through the
	 * MIDlet class or, without a loaded MIDlet, the context class loader), any other a URL.
	 */
	private static byte[] read(String uri) throws IOException {
		InputStream in;
		if (uri.startsWith("resource:")) {
			String name = uri.substring("resource:".length());
			name = name.startsWith("/") ? name : "/" + name;
			Class midletClass = MIDlet._delegate == null ? null : MIDlet._delegate.getMIDletClass();
			in = midletClass != null ? midletClass.getResourceAsStream(name)
					: Thread.currentThread().getContextClassLoader().getResourceAsStream(name.substring(1));
		} else {
			in = new URL(uri).openStream();
		}
		if (in == null)
			throw new IOException("Clip: resource not found: " + uri);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
