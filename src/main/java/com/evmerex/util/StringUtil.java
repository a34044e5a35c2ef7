/*
 * Thin wrappers over Apache Commons Lang for emptiness, case-insensitive equality and stack-trace
 * text, so callers need not import it.
 */
package com.evmerex.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * StringUtil.java
 * String shorthands used across the program.
 */
public final class StringUtil {

	private StringUtil() {}

	public static boolean isEmpty(final String value) {
		// Null counts as empty, as does the zero-length string.
		return StringUtils.isEmpty(value);
	}

	public static boolean equalsIgnoreCase(final String a, final String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	public static String getStackTrace(final Throwable throwable) {
		return ExceptionUtils.getStackTrace(throwable);
	}
}
