/*
 * Types one element of an array-like input as two components, its position (INDEX, at 0) and its
 * content (VALUE, at 1), both open to learning, and shares one map from component index to
 * constant.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One element of an array-like input, checked by its position and value.
 */
public interface IndexValuePairDefinition extends StringDefinition {

	public enum INDEX_VALUE_PAIR_COMPONENT implements Component {
		INDEX("index", 0, true),
		VALUE("value", 1, true);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private INDEX_VALUE_PAIR_COMPONENT(String value, int index, boolean allowedForLearn) {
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

	static final Map<Integer, Component> COMPONENTS = Stream.of(INDEX_VALUE_PAIR_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.INDEX_VALUE_PAIR;
	}

	/**
	 * The element's position in its array; this is not the Component getIndex of the enum, which
	 * gives a component's slot in COMPONENTS.
	 */
	public Integer getIndex();

	/**
	 * Redeclared abstract here, so each implementation must supply the element's content.
	 */
	@Override
	public Object getValue();
}
