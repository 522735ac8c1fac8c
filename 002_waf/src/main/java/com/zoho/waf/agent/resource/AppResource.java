/*
 * Base for app resources, holding a name and a RESOURCE_TYPE and writing both to a DataFormat
 * under NAME and TYPE. getInstance reads TYPE and builds the matching DB or disk file subclass.
 * For API it delegates to AppAPIResource, which chooses by protocol.
 */
package com.zoho.waf.agent.resource;

import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public abstract class AppResource {

	public static enum RESOURCE_TYPE {
		DB,
		FILE,
		API
	}

	protected String name;
	private RESOURCE_TYPE type;

	public AppResource(String name, RESOURCE_TYPE type) {
		this.name = name;
		this.type = type;
	}
	
	public AppResource(DataFormat data) {
		this.name = data.getString("NAME");
		this.type = RESOURCE_TYPE.valueOf(data.getString("TYPE"));
	}

	public String getName() {
		return name;
	}

	public RESOURCE_TYPE getResourceType() {
		return type;
	}

	/**
	 * Hashes only the type name, in line with equals, which compares only the runtime class and
	 * the type. Two resources of the same class with different names are therefore equal.
	 */
	@Override
	public int hashCode() {
		return HashUtil.hash(getResourceType().name());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AppResource other = (AppResource) obj;
		if (type != other.type) {
			return false;
		}
		return true;
	}
	
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data =  formatter.newInstance();
		data.put("NAME", getName());
		data.put("TYPE", getResourceType().name());
		return data;
	}
	
	/**
	 * R is chosen by the caller, and the unchecked cast is not checked here. An unknown TYPE
	 * string makes valueOf throw IllegalArgumentException.
	 */
	public static <R extends AppResource> R getInstance(DataFormat data) {
		String typeStr = data.getString("TYPE");
		RESOURCE_TYPE type = RESOURCE_TYPE.valueOf(typeStr);
		switch(type) {
		case DB:
			return (R) new DBResource(data);
		case FILE:
			return (R) new DiskFileResource(data);
		case API:
			return AppAPIResource.getInstance(data);
		default:
			return null;
		}
	}



}
