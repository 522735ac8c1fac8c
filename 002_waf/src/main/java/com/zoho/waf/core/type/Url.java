/*
 * Holds a URL already split into scheme, Domain, port, path, query map and fragment.
 * ParsedComponents calls getComponentValue once per requested URL_COMPONENTS entry and caches the
 * wrapped value, so a validator can later replace it with a refined one.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.UrlDefinition;

import java.util.Map;

/**
 * A URL split into its parts. Like FileItem, getValue returns the item itself; rules check its
 * components.
 */
public class Url extends ParsedComponents<UrlDefinition.URL_COMPONENTS> implements UrlDefinition {

	private final String scheme;
	private final Domain domain;
	private final int port;
	private final String path;
	private final Map<String, String[]> queryString;
	private final String fragment;

	public Url(String scheme, Domain domain, int port, String path, Map<String, String[]> queryString, String fragment) {
		super(URL_COMPONENTS.class);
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
	protected Object getComponentValue(URL_COMPONENTS component) {
		switch (component) {
			case SCHEME:
				return scheme;
			case DOMAIN:
				// The Domain object itself is returned, not its text, so rules can reach its own
				// components and properties.
				return domain;
			case PORT:
				// The int port is boxed to an Integer.
				return port;
			case PATH:
				return path;
			case QUERY_STRING:
				// The map is returned as stored; each parameter name maps to an array of its
				// values.
				return queryString;
			case FRAGMENT:
				return fragment;
			default:
				// Any constant without a field here gives null.
				return null;
		}
	}
}
