/*
 * Base class for validators that check one part of an HTTP request. It holds the agent proxy, the
 * request in both its request and API views, and the matched API. Subclasses implement validate.
 * The split method breaks component values on an optional delimiter.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestComponentValidator 
{

	WAFAgentProxy agentProxy;
	HttpRequestDefinition request;
	HttpAPIDefinition apiRequest;
	WAFAppHttpAPI httpAPI;

	HttpRequestComponentValidator(WAFAgentProxy agentProxy, HttpRequestDefinition request, WAFAppHttpAPI httpAPI)
	{
		this.agentProxy = agentProxy;
		this.request = request;
		// The same object is cast to the API view, so any request passed in must also be an
		// HttpAPIDefinition.
		this.apiRequest = (HttpAPIDefinition) request;
		this.httpAPI = httpAPI;
	}
	
	
	abstract void validate() throws APIValidationException, APIParseException;
	
	String[] split(String[] componentValues, String delimiter)
	{
	    List<String> transformedComponentValues = new ArrayList<>();
		
		// With a null delimiter, the input array itself is returned. Otherwise each value is split
		// and the pieces are flattened in order. For example, {"a,b", "c"} with "," gives {"a",
		// "b", "c"}.
		if(delimiter != null) {
			for(String componentValue: componentValues) {
				transformedComponentValues.addAll(StringUtil.splitToList(delimiter, componentValue));
			}
			return (transformedComponentValues.toArray(new String[transformedComponentValues.size()]));
		}
		else{
			return componentValues;
		}
	}
}
