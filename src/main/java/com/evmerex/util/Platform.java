package com.evmerex.util;

/**
 * Platform.java
 * The operating system and architecture the program runs on, as JNA sees them.
 * OS types: 0 macOS, 1 Linux, 2 Windows.
 */
public final class Platform {

	public static final int MAC = com.sun.jna.Platform.MAC;
	public static final int LINUX = com.sun.jna.Platform.LINUX;
	public static final int WINDOWS = com.sun.jna.Platform.WINDOWS;

	private Platform() {}

	public static int getOSType() {
		return com.sun.jna.Platform.getOSType();
	}

	public static boolean isMac() {
		return com.sun.jna.Platform.isMac();
	}

	public static boolean isLinux() {
		return com.sun.jna.Platform.isLinux();
	}

	public static boolean isWindows() {
		return com.sun.jna.Platform.isWindows();
	}

	public static boolean is64Bit() {
		return com.sun.jna.Platform.is64Bit();
	}

	/**
	 * @param arch The architecture of a native library
	 * @return Whether this JVM can load a library of that architecture
	 */
	public static boolean sameArchitecture(final FileUtil.Arch arch) {
		return arch == (is64Bit() ? FileUtil.Arch.X64 : FileUtil.Arch.X86);
	}
}
