package com.zoho.waf.util;

import java.util.Map;
import java.util.Set;

/**
 * A map of keyed entries beside a set of entries that have no key.
 */
public class MapAndSet<K,V,E> {
	private final Map<K,V> map;
	private final Set<E> set;

	public MapAndSet(Map<K,V> map, Set<E> set) {
		this.map = map;
		this.set = set;
	}

	public Map<K,V> getMap() {
		return map;
	}

	public Set<E> getSet() {
		return set;
	}

	public V getMapEntry(Object key) {
		return map.get(key);
	}

	public void addEntry(E entry) {
		set.add(entry);
	}
}
