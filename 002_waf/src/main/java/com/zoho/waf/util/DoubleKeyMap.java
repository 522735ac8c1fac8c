/*
 * Stores values under a pair of keys held in a MapKey and finds them by either key alone.
 */
package com.zoho.waf.util;

import java.util.HashMap;
import java.util.Map;

public class DoubleKeyMap {

	/**
	 * Created on the first put, so lookups before that return null.
	 */
	private Map<MapKey<?, ?>, Object> map = null;
	
	public void put(Object key1, Object key2, Object value) {
		MapKey<Object, Object> mapKey = new MapKey<>(key1, key2);
		putValue(mapKey, value);
	}
	
	public void putValue(MapKey<Object, Object> key, Object value) {
		if(map == null) {
			map = new HashMap<>();
		}
		map.put(key, value);
	}
	
	public Object getByFirstKey(Object key) {
		if(key == null || map == null) {
			return null;
		}
		// A linear scan over every entry; if several pairs share this key, HashMap iteration order
		// decides which value is returned.
		for(MapKey<?, ?> mapKey : map.keySet()) {
			if(key.equals(mapKey.getKey1())) {
				return map.get(mapKey);
			}
		}
		return null;
	}
	
	public Object getBySecondKey(Object key) {
		if(key == null || map == null) {
			return null;
		}
		for(MapKey<?, ?> mapKey : map.keySet()) {
			if(key.equals(mapKey.getKey2())) {
				return map.get(mapKey);
			}
		}
		return null;
	}
	
}
