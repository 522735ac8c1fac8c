/*
 * Lets callers register a plain method reference, such as this::agentSyncEnable, as a provider
 * listener without writing their own implementation of the interface.
 */
package com.zoho.waf.internal.util;

import com.zoho.conf.ConfigurationListener;

import java.util.function.BiConsumer;

/**
 * Adapts a {@link BiConsumer} to the SAS {@link ConfigurationListener} interface.
 */
public class SASListener implements ConfigurationListener {

	private final BiConsumer<String, String> consumer;

	public SASListener(BiConsumer<String, String> consumer) {
		this.consumer = consumer;
	}

	@Override
	public void valueChanged(String key, String value) {
		this.consumer.accept(key, value);
	}

	public static SASListener wrap(BiConsumer<String, String> consumer) {
		return new SASListener(consumer);
	}
}
