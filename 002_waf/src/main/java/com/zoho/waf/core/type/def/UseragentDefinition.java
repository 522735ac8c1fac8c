/*
 * Types a user-agent string as eight parsed components covering device, operating system and
 * browser, all open to learning, and returns the same index-keyed map of them from every
 * implementation.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface UseragentDefinition extends StringDefinition {

	public enum USERAGENT_COMPONENT implements Component {
		DEVICE_NAME("device_name", 0, true),
		DEVICE_TYPE("device_type", 1, true),
		OS_NAME("os_name", 2, true),
		OS_MAJOR_VERSION("os_major_version", 3, true),
		OS_MINOR_VERSION("os_minor_version", 4, true),
		BROWSER_NAME("browser_name", 5, true),
		BROWSER_MAJOR_VERSION("browser_major_version", 6, true),
		/**
		 * Major and minor versions are separate components with their own indexes: 3 and 4 for the
		 * operating system, 6 and 7 for the browser.
		 */
		BROWSER_MINOR_VERSION("browser_minor_version", 7, true);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private USERAGENT_COMPONENT(String value, int index, boolean allowedForLearn) {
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
	 * Keyed by index, so 5 gives BROWSER_NAME, whose getValue is browser_name and whose getName is
	 * BROWSER_NAME.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(USERAGENT_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.USERAGENT;
	}
}
