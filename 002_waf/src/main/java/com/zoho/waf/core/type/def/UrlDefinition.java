/*
 * Types a URL as six components, from scheme at index 0 to fragment at index 5, and shares one
 * index-keyed map of them among all implementations.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface UrlDefinition extends StringDefinition {

	public enum URL_COMPONENTS implements Component {
		SCHEME("scheme", 0, true),
		DOMAIN("domain", 1, true),
		PORT("port", 2, true),
		PATH("path", 3, true),
		/**
		 * Query string and fragment are marked false for learning, while the four components above
		 * them are marked true.
		 */
		QUERY_STRING("query_string", 4, false),
		FRAGMENT("fragment", 5, false);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private URL_COMPONENTS(String value, int index, boolean allowedForLearn) {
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
	 * Keyed by each constant's index, so 4 gives QUERY_STRING; a repeated index would make toMap
	 * throw when the interface initializes.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(URL_COMPONENTS.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.URL;
	}
}
