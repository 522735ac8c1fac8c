/*
 * Forwards not to java.util.function.Predicate.not, which negates the given predicate.
 */
package com.zoho.waf.util.function;

public class Predicate {
	public static <T> java.util.function.Predicate<T> not(java.util.function.Predicate<? super T> target) {
		return java.util.function.Predicate.not(target);
	}
}
