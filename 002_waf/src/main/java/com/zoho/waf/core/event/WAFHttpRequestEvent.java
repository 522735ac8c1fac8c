/*
 * Carries the HTTP request details of a WAF event: path, method, remote IP, status, parameters,
 * referrer and user agent. One constructor starts an empty event of this type, the other reads
 * these fields from a stored record by their EventField names, and getData writes the set ones
 * onto the record built by the parent class.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import org.json.JSONArray;

/**
 * HTTP request Event.
 */

public class WAFHttpRequestEvent extends WAFOrgEvent
{
	private static final String EVENT_NAME = "HTTP_REQUEST_EVENT";
	public static final String EVENT_TYPE = "HTTP_REQUEST";

	protected String path;
	
	protected String method;

	protected String remoteIP;

	protected int status;

	/**
	 * Stays null when the record has no parameters, and getData then leaves the key out.
	 */
	protected JSONArray params = null;

	protected String referrer;

	protected String userAgent;

	public WAFHttpRequestEvent()
	{
		super(EVENT_TYPE, EVENT_NAME);
	}

	/**
	 * 
	 * @param representationObject
	 *            Raw event record
	 */
	public WAFHttpRequestEvent(DataFormat representationObject)
	{
		super(representationObject);

		this.path = representationObject.getString(EventField.PATH.getName());
		this.method = representationObject.getString(EventField.METHOD.getName());
		this.remoteIP = representationObject.getString(EventField.REMOTE_IP.getName());

		Object params = representationObject.get(EventField.PARAMS.getName());
		// The parameters may be stored either as a JSONArray or as its text; text is parsed, and
		// text that is not a JSON array makes the JSONArray constructor throw JSONException.
		if(params instanceof JSONArray) {
			this.params = (JSONArray) params;
		}else {
			String paramsAsString = representationObject.getString(EventField.PARAMS.getName());
			if (paramsAsString != null)
			{
				this.params = new JSONArray(paramsAsString);
			}
		}

		// STATUS is an Integer. getData leaves it out for -1 (no response), so a missing value is -1.
		this.status = (Integer) representationObject.get(EventField.STATUS.getName(), -1);
		this.referrer = representationObject.getString(EventField.REFERER.getName());
		this.userAgent = representationObject.getString(EventField.USER_AGENT.getName());
	}

	public String getPath()
	{
		return this.path;
	}

	public String getMethod()
	{
		return this.method;
	}

	public JSONArray getParameters()
	{
		return this.params;
	}

	public String getRemoteIP()
	{
		return this.remoteIP;
	}

	public String getReferrer()
	{
		return this.referrer;
	}

	public String getUserAgent()
	{
		return this.userAgent;
	}

	public int getStatus()
	{
		return this.status;
	}

	/**
	 * Each field is added only when set, meaning non-null for the strings and parameters and not
	 * -1 for status, so absent values leave no key rather than a null or -1 entry.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat ro = super.getData(formatter);

		if (this.path != null)
		{
			ro.put(EventField.PATH.getName(), this.path);
		}
		
		if (this.method != null)
		{
			ro.put(EventField.METHOD.getName(), this.method);
		}

		if (this.params != null)
		{
			ro.put(EventField.PARAMS.getName(), this.params);
		}

		if (this.remoteIP != null)
		{
			ro.put(EventField.REMOTE_IP.getName(), this.remoteIP);
		}

		if (this.referrer != null)
		{
			ro.put(EventField.REFERER.getName(), this.referrer);
		}

		if (this.userAgent != null)
		{
			ro.put(EventField.USER_AGENT.getName(), this.userAgent);
		}

		if (this.status != -1)
		{
			ro.put(EventField.STATUS.getName(), this.status);
		}

		return ro;
	}

	@Override
	public void resolveAttackType()
	{
	}

}
