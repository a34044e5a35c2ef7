package com.evmerex.util;

/**
 * ConsoleTinyCallback.java
 * A {@link TinyCallback} that reports loads and their progress on the console.
 */
public class ConsoleTinyCallback extends TinyCallbackAdapter {

	private int lastPercent = -1;

	@Override
	public void loadStarted(String name) {
		super.loadStarted(name);
		lastPercent = -1;
		System.out.println("Loading " + name);
	}

	@Override
	public void progress(long value, long max) {
		if (max <= 0) {
			return;
		}
		final int percent = (int) (100 * value / max);
		if (percent / 10 != lastPercent / 10) {
			lastPercent = percent;
			System.out.println(percent + "%");
		}
	}

	@Override
	public void loadComplete() {
		System.out.println("Done");
	}
}
