/*
 * One-argument function type whose apply may throw the checked exception E.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {
	public R apply(T t) throws E;
}
