package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A latitude/longitude pair in degrees. getValue returns the item itself.
 */
public class GPSCoordinate implements GPSCoordinateDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private final double latitude;
	private final double longitude;

	public GPSCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (component instanceof GPS_COORDINATE_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof GPS_COORDINATE_COMPONENT) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				parsedObject = new ParsedObject(component == GPS_COORDINATE_COMPONENT.LATITUDE ? latitude : longitude);
				setParsedComponentValue(component, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
}
