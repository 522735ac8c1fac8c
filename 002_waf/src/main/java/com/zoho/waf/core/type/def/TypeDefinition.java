/*
 * Root contract for every typed value: each definition names its TYPE, exposes a property map and
 * an index-keyed component map, and stores and returns parsed component values. Validated values,
 * property lookups and data formatting default to doing nothing or returning null, so
 * implementations override only what they support.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

public interface TypeDefinition {
	
	/**
	 * Each constant has a lowercase name and, for composite types, the binary name of its nested
	 * component enum. The dollar sign marks a nested class, which is the form Class.forName
	 * expects. Constants built with one argument leave the class name null.
	 */
	public static enum TYPE {
		/* Collection types and its subtypes */
		COLLECTION("collection"),
		MAP("map"),
		ARRAY("array"),
		JSONOBJECT("jsonobject"),
		JSONARRAY("jsonarray"),
		PROPERTIES("properties"),
		RULESET("ruleset"),
		KEY_VALUE_PAIR_SET("key_value_pair_set"),
		INDEX_VALUE_PAIR_SET("index_value_pair_set"),
		RULE_COMPONENT_SET("rule_component_set"),
		BLOB("blob"),

		/* String, numeric, boolean types */
		STRING("string"),
		CHAR("char"),
		BOOLEAN("boolean"),
		SHORT("short"),
		INT("int"),
		LONG("long"),
		FLOAT("float"),
		DOUBLE("double"),
		BIGINT("biginteger"),
		
		
		IP("ip"),
		INDEX_VALUE_PAIR("index_value_pair", "com.zoho.waf.core.type.def.IndexValuePairDefinition$INDEX_VALUE_PAIR_COMPONENT"),
		KEY_VALUE_PAIR("key_value_pair", "com.zoho.waf.core.type.def.KeyValuePairDefinition$KEY_VALUE_PAIR_COMPONENT"),	
		HTTP_REQUEST("http_request", "com.zoho.waf.core.type.def.HttpRequestDefinition$HTTP_REQUEST_COMPONENT"),
		HTTP_RESPONSE("http_response", "com.zoho.waf.core.type.def.HttpResponseDefinition$HTTP_RESPONSE_COMPONENT"),
		DOMAIN("domain", "com.zoho.waf.core.type.def.DomainDefinition$DOMAIN_COMPONENT"),
		COUNTER("counter"),
		PHISHING("phishing"),
		FORM_DATA("form_data", "com.zoho.waf.core.type.def.FormDataDefinition$FORM_DATA_COMPONENT"),
		FILE("file",  "com.zoho.waf.core.type.def.FileDefinition$FILE_COMPONENT"),
		UPLOADED_FILE("uploaded_file", "com.zoho.waf.core.type.def.UploadedFileDefinition$UPLOADED_FILE_COMPONENT"),
		DISK_FILE("disk_file", "com.zoho.waf.core.type.def.DiskFileDefinition$DISK_FILE_COMPONENT"),
		GEO_IP("geo_ip", "com.zoho.waf.core.type.def.GeoIPDefinition$GEO_IP_COMPONENT"),
		USERAGENT("useragent", "com.zoho.waf.core.type.def.UseragentDefinition$USERAGENT_COMPONENT"),
		GPS_COORDINATE("gps_coordinate", "com.zoho.waf.core.type.def.GPSCoordinateDefinition$GPS_COORDINATE_COMPONENT"),
		URL("url", "com.zoho.waf.core.type.def.UrlDefinition$URL_COMPONENTS"),
		CSV("csv"),
		ZLOGS_BASE("zlogs_base"),
		/**
		 * Unlike the other class names, this one lies under com.zoho.waf.server.core.type.def.
		 */
		ZLOGS_ACCESS("zlogs_access", "com.zoho.waf.server.core.type.def.ZLogsAccessDefinition$ZLOGS_ACCESS_COMPONENT"),
		API("api"),
		HTTP_API("http_api"),
		HTTP_API_COMPONENT("http_api_component"),
		

		/* Rules, policies */
		RULE("rule"),
		VALUE_RULE("value_rule"),
		IP_RULE("ip_rule"),
		KEY_VALUE_PAIR_RULE("key_value_pair_rule"),
		RULE_SET("rule_set"),

		AUTHENTICATION("authentication"),
		CSRF_PROTECTION("csrf_protection");

		private String name;
		
		private String componentClassName = null;

		private TYPE(String name) {
			this.name = name;
		}
		
		private TYPE(String name, String componentClass) {
			this.name = name;
			this.componentClassName = componentClass;
		}

		public String getName() {
			return this.name;
		}
		
		/**
		 * Returns null for types such as STRING, COLLECTION or RULE, so callers must check for
		 * null before loading a class by this name.
		 */
		public String getComponentClassName() {
			return this.componentClassName;
		}
		
	}
	
	public TYPE getType();
	
	public Map<String, Property> getProperties();
	
	default Object getProperty(Property property) {
		return null;
	}
	
	public Map<Integer, Component> getComponents();
	
	public void setParsedComponentValue(Component component, ParsedObject componentValue);
	
	public ParsedObject getParsedComponentValue(Component component);
	
	/**
	 * The default store discards the value and the default read returns null, so a definition
	 * keeps validated values only if it overrides both methods.
	 */
	default void setValidatedComponentValue(Component component, Object value){
		
	}
	
	default Object getValidatedComponentValue(Component component) {
		return null;
	}
	
	/**
	 * Returns null unless overridden, so callers of getData must handle a missing format.
	 */
	default DataFormat getData(FormatFactory formatFactory) {
		return null;
	}
}
