/*
 * Lets HTTPS requests pass. HTTP requests pass only when the rule allows a redirect, and the
 * response then gets a 301 to the HTTPS address.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

public class HSTSAPIProtectionValidator extends APIProtectionValidator
{
	private HSTSAPIProtectionRule config;
	private HttpRequestDefinition request;
	
	public HSTSAPIProtectionValidator(HSTSAPIProtectionRule config, HttpRequestDefinition apiDefinition) 
	{
		super(config, apiDefinition);
		this.config = config;
		this.request = apiDefinition;
	}
	
	@Override
	public boolean checkProtection()
	{
		String schema = request.getScheme();
		if(schema.equalsIgnoreCase("https"))
		{
			return true;
		}
		else if(schema.equalsIgnoreCase("http"))
		{
			if(config.isHSTSRedirect())
			{
				String queryString = (request.getQueryString()!=null)?"?"+request.getQueryString():"";
				String portNumber = (request.getServerPort() != 80) ? ":"+ request.getServerPort() : "";
				String redirectUrl = "https://"+request.getServerName()+portNumber+request.getPath()+queryString;
				HttpResponseDefinition response = request.getResponse();
				response.setHeader("Location", redirectUrl);
				// After setting the 301, the request still reports true.
				response.setStatus(301);
			}
			else
			{
				return false;
			}
		}
		return true;
	}
}
