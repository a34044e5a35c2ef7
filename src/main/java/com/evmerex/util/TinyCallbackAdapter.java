/*
 * Stores the reported name, value and max in fields for subclasses to read; loadComplete does
 * nothing.
 */
package com.evmerex.util;

/**
 * TinyCallbackAdapter.java
 * Useful methods for helping with downloads and shorthand
 *
 */
public abstract class TinyCallbackAdapter implements TinyCallback {

	protected long value, max;
	protected String name;

	@Override
	public void loadStarted(String name) {
		this.name = name;
	}

	@Override
	public void progress(long value, long max) {
		this.value = value;
		this.max = max;
	}

	@Override
	public void update(long value) {
		// Negative steps count as positive and the total is capped at max, e.g. value 90, max 100,
		// update(-20) gives 100.
		this.value = Math.min(max, this.value + Math.abs(value));
	}

	@Override
	public void set(long value) {
		this.value = value;
	}

	@Override
	public void loadComplete() {}

	@Override
	public void setMax(long max) {
		this.max = max;
	}

}
