package com.zoho.waf.util;

import java.util.Objects;

/**
 * A key of two parts for DoubleKeyMap; equal when both parts are equal.
 */
public class MapKey<K1,K2> {
	private final K1 key1;
	private final K2 key2;

	public MapKey(K1 key1, K2 key2) {
		this.key1 = key1;
		this.key2 = key2;
	}

	public K1 getKey1() {
		return key1;
	}

	public K2 getKey2() {
		return key2;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof MapKey)) {
			return false;
		}
		MapKey<?,?> other = (MapKey<?,?>)o;
		return Objects.equals(key1, other.key1) && Objects.equals(key2, other.key2);
	}

	@Override
	public int hashCode() {
		return HashUtil.hashCode(key1, key2);
	}
}
