package com.evmerex.util;

import com.sun.jna.platform.win32.Kernel32;

/**
 * Environment.java
 * Changes the environment of the running process, so native libraries loaded later see it.
 */
public final class Environment {

	private Environment() {}

	/**
	 * Sets a variable in the process environment (Windows).
	 * @return Whether the variable was set
	 */
	public static boolean setEnv(final String name, final String value) {
		return Kernel32.INSTANCE.SetEnvironmentVariable(name, value);
	}
}
