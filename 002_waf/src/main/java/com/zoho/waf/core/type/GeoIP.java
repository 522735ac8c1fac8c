package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GeoIPDefinition;

/**
 * The location of an IP address. Latitude and longitude are kept but are not components of this
 * type (they are GPS_COORDINATE's). getValue returns the item itself.
 */
public class GeoIP extends ParsedComponents<GeoIPDefinition.GEO_IP_COMPONENT> implements GeoIPDefinition {

	private final String country;
	private final String countryCode;
	private final String region;
	private final String city;
	private final double latitude;
	private final double longitude;

	public GeoIP(String country, String countryCode, String region, String city, double latitude, double longitude) {
		super(GEO_IP_COMPONENT.class);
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
	protected Object getComponentValue(GEO_IP_COMPONENT component) {
		switch (component) {
			case COUNTRY:
				return country;
			case COUNTRY_CODE:
				return countryCode;
			case REGION:
				return region;
			case CITY:
				return city;
			default:
				return null;
		}
	}
}
