/*
 * Builds Java values from a DataFormat description whose TYPE entry names the kind of value to
 * create. getInstance reads that name and hands the same DataFormat to a per-type factory. MAP,
 * JSONOBJECT and PROPERTIES read ITEM children, each with a KEY and either a nested VALUE child or
 * a plain VALUE string; a nested child is built again through getInstance. COLLECTION and
 * JSONARRAY take either a comma-separated VALUES string or ITEM children, each of which is a full
 * typed description. Numeric fields of URL, user agent and coordinate values are parsed from
 * strings and default to 0 when absent.
 */
package com.zoho.waf.core.type.util;

import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.type.Domain;
import com.zoho.waf.core.type.FormData;
import com.zoho.waf.core.type.GPSCoordinate;
import com.zoho.waf.core.type.GeoIP;
import com.zoho.waf.core.type.Url;
import com.zoho.waf.core.type.Useragent;
import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.UrlDefinition;
import com.zoho.waf.core.type.def.UseragentDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypeInstanceUtil 
{
	/**
	 * Keys read from each DataFormat: TYPE selects the factory, VALUE holds a single value or a
	 * nested description, and VALUES holds a comma-separated list.
	 */
	public static final String TYPE = "TYPE";
	public static final String VALUE = "VALUE";
	public static final String VALUES = "VALUES";
	
	/**
	 * Name of the repeated child entries read by the map-like and list-like factories.
	 */
	private static final String ITEM = "ITEM";

	/**
	 * The name is upper-cased before the enum lookup, and a name with no matching constant makes
	 * valueOf throw IllegalArgumentException; null is returned only when TYPE is absent.
	 */
	public static TypeDefinition.TYPE getType(DataFormat dataFormat)
	{
		String typeAsString = dataFormat.getString(TYPE);
		if(typeAsString!=null)
		{
			 return TypeDefinition.TYPE.valueOf(StringUtil.toUpperCase(typeAsString));
		}

		return null;
	}
	
	/**
	 * Returns null when TYPE is absent or names a constant with no case below, such as the numeric
	 * and boolean types, so a caller gets the same null for both.
	 */
	public static Object getInstance(DataFormat inputRO) 
	{
		TypeDefinition.TYPE type = getType(inputRO);
		
		if(type!=null)
		{
			switch (type) 
			{
				case HTTP_REQUEST	:	return newHttpRequest(inputRO);
				
				case COLLECTION		:	return newCollection(inputRO);
				
				case GEO_IP			:	return newGeoIp(inputRO);
				
				case GPS_COORDINATE	:	return newGPSCoordinate(inputRO);
				
				case USERAGENT		:	return newUserAgent(inputRO);
				
				case MAP			:	return newMap(inputRO);
				
				// String.split drops trailing empty strings, so "a,b," gives two elements while
				// "a,,b" gives three with an empty middle one.
				case ARRAY			:	return inputRO.getString(VALUES).split(",");
				
				case URL			:	return newUrl(inputRO);
				
				case FORM_DATA		:	return new FormData(inputRO);
				
				case BLOB			:	return newBlobData(inputRO);
				
				case STRING			:	return inputRO.getString(VALUE);
				
				case JSONOBJECT		:	return newJSONObject(inputRO);
				
				case JSONARRAY		:	return newJSONArray(inputRO);
				
				case PROPERTIES		:	return newProperties(inputRO);
				
				default     		:   break;
            }
		}
		
		return null;
	}
	
	/**
	 * A null input gives an empty map. When two ITEMs share a KEY, the later one replaces the
	 * earlier.
	 */
	public static Map newMap(DataFormat inputRO)
	{
		Map keyValues = new HashMap();
		
		if(inputRO!=null)
		{
			Collection<DataFormat> itemRos = inputRO.getAllChildAsFormat(ITEM);
			
			for(DataFormat itemRo:itemRos)
			{
				// A nested VALUE child takes precedence over a VALUE string, and since the child
				// is itself a typed description, an entry can hold a map, list or any other kind
				// getInstance builds.
				DataFormat valueData = itemRo.getFirstChildAsFormat(VALUE);
				if(valueData != null)
				{
					keyValues.put(itemRo.getString("KEY"), getInstance(valueData));
				}
				else
				{
					keyValues.put(itemRo.getString("KEY"), itemRo.getString(VALUE));
				}
			}
		}
		
		return keyValues;
	}

	private static Url newUrl(DataFormat inputRO)
	{
		String scheme = inputRO.getString(UrlDefinition.URL_COMPONENTS.SCHEME.getName());
		String domain = inputRO.getString(UrlDefinition.URL_COMPONENTS.DOMAIN.getName());
		// An absent PORT leaves 0, while a present but non-numeric PORT makes parseInt throw
		// NumberFormatException.
		int port = 0;
		if(inputRO.getString(UrlDefinition.URL_COMPONENTS.PORT.getName())!=null)
		{
			port = Integer.parseInt(inputRO.getString(UrlDefinition.URL_COMPONENTS.PORT.getName()));
		}
		String path = inputRO.getString(UrlDefinition.URL_COMPONENTS.PATH.getName());
		// The query string uses the same ITEM/KEY/VALUE layout as newMap. A null child yields an
		// empty map. A plain string value becomes a one-value array; an ARRAY value is kept.
		Map<String, String[]> queryString = new HashMap<>();
		Map<?, ?> queryItems = newMap(inputRO.getFirstChildAsFormat(UrlDefinition.URL_COMPONENTS.QUERY_STRING.getName()));
		queryItems.forEach((name, value) -> queryString.put((String) name, value instanceof String[] ? (String[]) value : new String[] { (String) value }));
		String fragment = inputRO.getString(UrlDefinition.URL_COMPONENTS.FRAGMENT.getName());
		return new Url(scheme, new Domain(domain), port, path, queryString, fragment);
	}

	/**
	 * Each version part goes through getVersion separately, so an absent major or minor version
	 * becomes 0 while absent names stay null.
	 */
	private static Useragent newUserAgent(DataFormat inputRO)
	{
		String deviceName = inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.DEVICE_NAME.getName());
		String deviceType = inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.DEVICE_TYPE.getName());
		String osName = inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.OS_NAME.getName());
		int osMajorVersion = getVersion(inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.OS_MAJOR_VERSION.getName()));
		int osMinorVersion = getVersion(inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.OS_MINOR_VERSION.getName()));
		String browserName = inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_NAME.getName());
		int browserMajorVersion = getVersion(inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_MAJOR_VERSION.getName()));
		int browserMinorVersion = getVersion(inputRO.getString(UseragentDefinition.USERAGENT_COMPONENT.BROWSER_MINOR_VERSION.getName()));
		
		return new Useragent(deviceName, deviceType, osName, osMajorVersion, osMinorVersion, browserName, browserMajorVersion, browserMinorVersion);
	}

	/**
	 * Absent text gives 0; non-numeric text throws NumberFormatException.
	 */
	private static int getVersion(String version)
	{
		if(version!=null)
		{
			return Integer.parseInt(version);
		}
		
		return 0;
	}

	private static GPSCoordinate newGPSCoordinate(DataFormat inputRO)
	{
		return new GPSCoordinate(getCoordinate(inputRO.getString(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE.getName()))
								,getCoordinate(inputRO.getString(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE.getName())));
	}
	
	/**
	 * Same rule as getVersion but for doubles: "12.5" gives 12.5, absent gives 0.0.
	 */
	private static double getCoordinate(String coordinate)
	{
		if(coordinate!=null)
		{
			return Double.parseDouble(coordinate);
		}
		
		return 0;
	}

	/**
	 * Latitude and longitude are read with the GPS component names, so a GeoIP description uses
	 * the same keys as a GPS_COORDINATE one.
	 */
	private static GeoIP newGeoIp(DataFormat inputRO)
	{
		String country = inputRO.getString(GeoIPDefinition.GEO_IP_COMPONENT.COUNTRY.getName());
		String countryCode = inputRO.getString(GeoIPDefinition.GEO_IP_COMPONENT.COUNTRY_CODE.getName());
		String region = inputRO.getString(GeoIPDefinition.GEO_IP_COMPONENT.REGION.getName());
		String city = inputRO.getString(GeoIPDefinition.GEO_IP_COMPONENT.CITY.getName());
		return new GeoIP( country, countryCode, region, city,
						  getCoordinate(inputRO.getString(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE.getName())),
						  getCoordinate(inputRO.getString(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE.getName())));
	}

	
	private static Collection<?> newCollection(DataFormat inputRO) 
	{
		String values = inputRO.getString(VALUES);
		
		// A valid VALUES string takes precedence, e.g. "x,y" yields two elements; ITEM children
		// are read only when WAFCommonUtil.isValid rejects VALUES.
		if(WAFCommonUtil.isValid(values))
		{
			return StringUtil.splitToList(',', values);
		}
		else
		{
			Collection<Object> collection = new ArrayList<>();
			Collection<DataFormat> itemROs = inputRO.getAllChildAsFormat(ITEM);
			if(itemROs!=null)
			{
				for(DataFormat itemRO : itemROs)
				{
					// Each ITEM is passed whole to getInstance, so it needs its own TYPE entry; an
					// ITEM without one adds a null element.
					collection.add(getInstance(itemRO));
				}
			}
			return collection;
		}
	}

	/**
	 * The HttpRequest constructor consumes the whole DataFormat; callers receive it through
	 * HttpRequestDefinition.
	 */
	private static HttpRequestDefinition newHttpRequest(DataFormat inputRO)
	{
		return new HttpRequest(inputRO);
	}
	
	public static JSONObject newJSONObject(DataFormat inputRO)
	{
		JSONObject jsonObj = new JSONObject();
		
		if(inputRO!=null)
		{
			Collection<DataFormat> itemRos = inputRO.getAllChildAsFormat(ITEM);
			
			// Same layout and precedence as newMap. In org.json, putting a null value removes the
			// key, so an item whose value resolves to null leaves no entry.
			for(DataFormat itemRo:itemRos)
			{
				DataFormat valueData = itemRo.getFirstChildAsFormat(VALUE);
				if(valueData != null)
				{
					jsonObj.put(itemRo.getString("KEY"), getInstance(valueData));
				}
				else
				{
					jsonObj.put(itemRo.getString("KEY"), itemRo.getString(VALUE));
				}
			}
		}
		
		return jsonObj;
	}
	
	private static JSONArray newJSONArray(DataFormat inputRO) 
	{
		String values = inputRO.getString(VALUES);
		
		if(WAFCommonUtil.isValid(values))
		{
			// The split parts become the array's elements; ITEM children are used only when VALUES
			// is not valid.
			return new JSONArray(StringUtil.splitToList(',', values));
		}
		else
		{
			JSONArray jsonArray = new JSONArray();
			Collection<DataFormat> itemROs = inputRO.getAllChildAsFormat(ITEM);
			if(itemROs!=null)
			{
				for(DataFormat itemRO : itemROs)
				{
					jsonArray.put(getInstance(itemRO));
				}
			}
			return jsonArray;
		}
	}
	
	/**
	 * Properties is a Hashtable, so a missing KEY or a value that resolves to null makes put throw
	 * NullPointerException. Nested values are stored as objects, and getProperty returns null for
	 * any value that is not a String.
	 */
	private static Properties newProperties(DataFormat inputRO)
	{
		Properties keyValues = new Properties();
		
		if(inputRO!=null)
		{
			Collection<DataFormat> itemRos = inputRO.getAllChildAsFormat(ITEM);
			
			for(DataFormat itemRo:itemRos)
			{
				DataFormat valueData = itemRo.getFirstChildAsFormat(VALUE);
				if(valueData != null)
				{
					keyValues.put(itemRo.getString("KEY"), getInstance(valueData));
				}
				else
				{
					keyValues.put(itemRo.getString("KEY"), itemRo.getString(VALUE));
				}
			}
		}
		
		return keyValues;
	}
	
	private static InputStream newBlobData(DataFormat inputRO)
	{
		// getBytes() uses the platform default charset, so non-ASCII text yields JVM-dependent
		// bytes. An absent or non-String VALUE gives null rather than an empty stream.
		Object value = inputRO.get(VALUE);
		if(value instanceof String)
			return new ByteArrayInputStream(((String) value).getBytes());
		return null;
	}

}
