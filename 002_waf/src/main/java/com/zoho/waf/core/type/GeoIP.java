package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The location of an IP address. Latitude and longitude are kept but are not components of this
 * type (they are GPS_COORDINATE's). getValue returns the item itself.
 */
public class GeoIP implements GeoIPDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private final String country;
	private final String countryCode;
	private final String region;
	private final String city;
	private final double latitude;
	private final double longitude;

	public GeoIP(String country, String countryCode, String region, String city, double latitude, double longitude) {
		this.country = country;
		this.countryCode = countryCode;
		this.region = region;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (component instanceof GEO_IP_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof GEO_IP_COMPONENT) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				Object value = null;
				switch ((GEO_IP_COMPONENT) component) {
					case COUNTRY:
						value = country;
						break;
					case COUNTRY_CODE:
						value = countryCode;
						break;
					case REGION:
						value = region;
						break;
					case CITY:
						value = city;
						break;
					default:
				}
				parsedObject = new ParsedObject(value);
				setParsedComponentValue(component, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
}
