package com.evmerex.util;

import com.evmerex.util.pzip.FileProtocolHandler;
import com.evmerex.util.pzip.HttpProtocolHandler;
import com.evmerex.util.pzip.ProtocolHandler;

import java.nio.ByteBuffer;

/**
 * PartialZip.java
 * Reads single entries of a zip without fetching the whole of it: only the central directory and
 * the entries asked for are read, over HTTP(S) with Range requests or from a local file.
 */
public class PartialZip {

	private final ProtocolHandler handler;

	/**
	 * @param location An http(s) URL, or a file path (optionally file://)
	 */
	public PartialZip(final String location) {
		this(location, null);
	}

	public PartialZip(final String location, final TinyCallback callback) {
		final String lower = location.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			handler = new HttpProtocolHandler(location, callback);
		} else {
			handler = new FileProtocolHandler(location, callback);
		}
		handler.getRecords();
	}

	public boolean contains(final String name) {
		return handler.contains(name);
	}

	/**
	 * @return The uncompressed contents of the entry, or null when the zip does not hold it
	 */
	public ByteBuffer getFile(final String name) {
		return handler.getFile(name);
	}
}
