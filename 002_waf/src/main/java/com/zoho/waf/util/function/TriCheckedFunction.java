/*
 * Three-argument function type whose apply may throw the checked exception E.
 */
package com.zoho.waf.util.function;

@FunctionalInterface
public interface TriCheckedFunction<A, B, C, R, E extends Exception> {
	public R apply(A a, B b, C c) throws E;
}
