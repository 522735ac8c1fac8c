package com.zoho.waf.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A map whose keys are either plain strings or regular expressions. get looks for the exact key
 * first, then for the first pattern key (in the order they were put) that matches the whole key.
 */
public class StringOrPatternKeyMap<K,V> extends LinkedHashMap<K,V> {
	private final Map<K, Pattern> patterns = new LinkedHashMap<>();

	/**
	 * A null pattern makes the key a plain one.
	 */
	public V put(K key, Pattern pattern, V value) {
		if(pattern != null) {
			patterns.put(key, pattern);
		}
		return put(key, value);
	}

	public V put(K key, V value, boolean isPattern) {
		return put(key, isPattern ? Pattern.compile(key.toString()) : null, value);
	}

	@Override
	public V get(Object key) {
		V value = super.get(key);
		if(value != null || key == null) {
			return value;
		}
		for(Map.Entry<K, Pattern> entry : patterns.entrySet()) {
			if(entry.getValue().matcher(key.toString()).matches()) {
				return super.get(entry.getKey());
			}
		}
		return null;
	}
}
