/*
 * Holds a latitude and longitude pair in degrees as the GPS_COORDINATE type. ParsedComponents asks
 * getComponentValue for each requested component once and caches the wrapped result.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GPSCoordinateDefinition;

/**
 * A latitude/longitude pair in degrees. getValue returns the item itself.
 */
public class GPSCoordinate extends ParsedComponents<GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT> implements GPSCoordinateDefinition {

	private final double latitude;
	private final double longitude;

	public GPSCoordinate(double latitude, double longitude) {
		super(GPS_COORDINATE_COMPONENT.class);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	protected Object getComponentValue(GPS_COORDINATE_COMPONENT component) {
		// Any component other than LATITUDE yields the longitude; the double is boxed to a Double
		// inside the ParsedObject.
		return component == GPS_COORDINATE_COMPONENT.LATITUDE ? latitude : longitude;
	}
}
