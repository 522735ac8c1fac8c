/*
 * Declares a two-argument consumer that may throw a checked exception; NULL gives one that ignores
 * both arguments.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface CheckedBiConsumer<T, U, E extends Exception> {
	public void accept(T t, U u) throws E;

	/**
	 * A consumer that does nothing.
	 */
	public static <T, U, E extends Exception> CheckedBiConsumer<T, U, E> NULL() {
		return (t, u) -> {
		};
	}
}
