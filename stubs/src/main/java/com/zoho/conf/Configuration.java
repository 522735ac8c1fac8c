/*
 * Stand-in for the configuration service (com.zoho.conf.Configuration) that the WAF agent reaches
 * by reflection (internal/util/SASConfigUtil): values are kept in memory, set by a test or loaded
 * from a properties file, and each change is passed to the listeners registered for its key.
 */
package com.zoho.conf;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class Configuration
{
	private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
	private static final Map<Pattern, List<ConfigurationListener>> LISTENERS = new ConcurrentHashMap<>();

	public static String getString(String key)
	{
		return VALUES.get(key);
	}

	/**
	 * The listener hears every key that matches the pattern (a regular expression; a plain key
	 * matches itself).
	 */
	public static void registerKeyPattern(String keyPattern, ConfigurationListener listener)
	{
		LISTENERS.computeIfAbsent(Pattern.compile(keyPattern), pattern -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void setString(String key, String value)
	{
		VALUES.put(key, value);
		LISTENERS.forEach((pattern, listeners) -> {
			if(pattern.matcher(key).matches())
			{
				listeners.forEach(listener -> listener.valueChanged(key, value));
			}
		});
	}

	/**
	 * Sets every value of a properties file, as a change of each.
	 */
	public static void load(String file) throws IOException
	{
		Properties properties = new Properties();
		try(Reader reader = new FileReader(file))
		{
			properties.load(reader);
		}
		properties.stringPropertyNames().forEach(key -> setString(key, properties.getProperty(key)));
	}
}
