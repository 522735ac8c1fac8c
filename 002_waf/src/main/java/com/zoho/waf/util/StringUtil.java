package com.zoho.waf.util;

import java.util.List;
import java.util.Locale;

import com.google.common.base.Splitter;

public class StringUtil {
	/**
	 * Locale-independent, so a Turkish default locale does not change "i". Null stays null.
	 */
	public static String toUpperCase(String value) {
		return value != null ? value.toUpperCase(Locale.ENGLISH) : null;
	}

	public static String toLowerCase(String value) {
		return value != null ? value.toLowerCase(Locale.ENGLISH) : null;
	}

	/**
	 * Null, empty and blank text count as empty.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static List<String> splitToList(char delimiter, String value) {
		return Splitter.on(delimiter).splitToList(value);
	}

	/**
	 * Empty parts are kept, so "/a/b" gives "", "a", "b".
	 */
	public static List<String> splitToList(String delimiter, String value) {
		return Splitter.on(delimiter).splitToList(value);
	}
}
