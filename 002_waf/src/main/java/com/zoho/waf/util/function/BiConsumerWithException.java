package com.zoho.waf.util.function;

/**
 * A BiConsumer that may throw any exception.
 */
@FunctionalInterface
public interface BiConsumerWithException<T, U> {
	public void accept(T t, U u) throws Exception;
}
