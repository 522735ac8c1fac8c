/*
 * Declares the GPS_COORDINATE type as a string type with two components, latitude at index 0 and
 * longitude at index 1. Neither is allowed for learning. getComponents returns them in a map keyed
 * by index, and GPSCoordinate supplies their values.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface GPSCoordinateDefinition extends StringDefinition {

	public enum GPS_COORDINATE_COMPONENT implements Component {
		LATITUDE("latitude", 0, false),
		LONGITUDE("longitude", 1, false);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private GPS_COORDINATE_COMPONENT(String value, int index, boolean allowedForLearn) {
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
	 * Collectors.toMap throws IllegalStateException on a duplicate index, so each component keeps
	 * its own index.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(GPS_COORDINATE_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		// Fixes the type for every implementer, so GPSCoordinate does not override it.
		return TYPE.GPS_COORDINATE;
	}
}
