/*
 * Types one entry of a map-like input as two components, KEY at index 0 and VALUE at index 1, both
 * open to learning; getComponents hands every implementation the same index-keyed map.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One entry of a map-like input (a header, a parameter, a JSON key), checked by key and value.
 */
public interface KeyValuePairDefinition extends StringDefinition {

	public enum KEY_VALUE_PAIR_COMPONENT implements Component {
		KEY("key", 0, true),
		VALUE("value", 1, true);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private KEY_VALUE_PAIR_COMPONENT(String value, int index, boolean allowedForLearn) {
			this.value = value;
			this.index = index;
			this.allowedForLearn = allowedForLearn;
		}

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public int getIndex() {
			return this.index;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	/**
	 * Built once from the constants and keyed by index, so 1 gives VALUE; toMap throws if two
	 * constants share an index.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(KEY_VALUE_PAIR_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.KEY_VALUE_PAIR;
	}

	public Object getKey();

	/**
	 * Redeclared abstract here, so each implementation must return the entry's value, kept apart
	 * from getKey.
	 */
	@Override
	public Object getValue();
}
