/*
 * Stand-in for the configuration service's listener type: only the members the WAF agent calls.
 */
package com.zoho.conf;

/**
 * Told of each change of a configuration value whose key it registered for.
 */
public interface ConfigurationListener
{
	public void valueChanged(String key, String value);
}
