package com.evmerex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.util.encoders.Hex;

/**
 * FileUtil.java
 * File reading, writing and hashing.
 */
public final class FileUtil {

	/** The architecture of a Windows library (PE image) */
	public enum Arch {
		X86, X64, UNKNOWN
	}

	private FileUtil() {}

	public static byte[] readFile(final File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the remaining bytes of data to file, creating its parent folders first.
	 */
	public static void writeFile(final File file, final ByteBuffer data) throws IOException {
		final File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		Files.write(file.toPath(), remainingBytes(data));
	}

	/**
	 * @return The remaining bytes of data; its position is left as it was
	 */
	public static byte[] remainingBytes(final ByteBuffer data) {
		final ByteBuffer dup = data.duplicate();
		final byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		return bytes;
	}

	/**
	 * @return The SHA-1 of the file's contents as lower-case hex
	 */
	public static String getSHA(final File file) {
		return getSHA(readFile(file));
	}

	/**
	 * @return The SHA-1 of data as lower-case hex
	 */
	public static String getSHA(final byte[] data) {
		try {
			return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes data into a new temporary file, deleted when the program exits.
	 */
	public static File createTempFile(final byte[] data) {
		try {
			final File tmp = File.createTempFile("tiny", ".tmp");
			tmp.deleteOnExit();
			Files.write(tmp.toPath(), data);
			return tmp;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static byte[] gunzip(final InputStream in) throws IOException {
		try (GZIPInputStream gz = new GZIPInputStream(in)) {
			return gz.readAllBytes();
		}
	}

	/**
	 * @return The user's home folder
	 */
	public static File findHome() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Reads the machine field of a Windows library's PE header.
	 */
	public static Arch checkArchitecture(final File file) {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(0x3c);
			final int peOffset = Integer.reverseBytes(raf.readInt());
			raf.seek(peOffset + 4);
			final int machine = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
			switch (machine) {
			case 0x014c:
				return Arch.X86;
			case 0x8664:
				return Arch.X64;
			default:
				return Arch.UNKNOWN;
			}
		} catch (IOException e) {
			return Arch.UNKNOWN;
		}
	}
}
