package com.evmerex.util;

/**
 * TinyCallback.java
 * A generic utility callback to be used with a TinyHttp instance
 */
public interface TinyCallback {

	/**
	 * To be used during a library load
	 * @param name The name of the library
	 */
	public void loadStarted(String name);

	/**
	 * Progress callback generally from a download
	 * @param value The amount of bytes read
	 * @param expectedLength The expected amount of bytes to read
	 */
	public void progress(long value, long expectedLength);
	/**
	 * Update a progress bar.
	 * @param value The update value
	 */
	public void update(long value);
	/**
	 * Sets the progress bar value to a specified value.
	 * @param value The new value
	 */
	public void set(long value);
	/**
	 * Sets the maximum for the progress bar or equivalent
	 * @param max The upper bound for the progress bar
	 */
	public void setMax(long max);
	/**
	 * Signals that a load has finished
	 */
	public void loadComplete();

}
