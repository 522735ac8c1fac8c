package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.UrlDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A URL split into its parts. Like FileItem, getValue returns the item itself; rules check its
 * components.
 */
public class Url implements UrlDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private final String scheme;
	private final Domain domain;
	private final int port;
	private final String path;
	private final Map<String, String[]> queryString;
	private final String fragment;

	public Url(String scheme, Domain domain, int port, String path, Map<String, String[]> queryString, String fragment) {
		this.scheme = scheme;
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.queryString = queryString;
		this.fragment = fragment;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (component instanceof URL_COMPONENTS) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof URL_COMPONENTS) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				Object value = null;
				switch ((URL_COMPONENTS) component) {
					case SCHEME:
						value = scheme;
						break;
					case DOMAIN:
						value = domain;
						break;
					case PORT:
						value = port;
						break;
					case PATH:
						value = path;
						break;
					case QUERY_STRING:
						value = queryString;
						break;
					case FRAGMENT:
						value = fragment;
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
