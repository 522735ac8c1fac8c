package com.zoho.waf.util.wrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives matchers that stop a regular expression running past a time limit: the input is read
 * through a CharSequence that throws once the limit is over, so a pattern that backtracks without
 * end cannot hold a request.
 */
public class TimedPatternMatcherFactory {
	static final long TIMEOUT_MILLIS = 1000;

	public static Matcher matcher(Pattern pattern, CharSequence input) {
		return pattern.matcher(new TimedCharSequence(input, System.currentTimeMillis() + TIMEOUT_MILLIS));
	}

	private static class TimedCharSequence implements CharSequence {
		private final CharSequence input;
		private final long deadline;

		TimedCharSequence(CharSequence input, long deadline) {
			this.input = input;
			this.deadline = deadline;
		}

		@Override
		public char charAt(int index) {
			if(System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("Regular expression timed out");
			}
			return input.charAt(index);
		}

		@Override
		public int length() {
			return input.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return new TimedCharSequence(input.subSequence(start, end), deadline);
		}

		@Override
		public String toString() {
			return input.toString();
		}
	}
}
