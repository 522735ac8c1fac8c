/*
 * Adapts a servlet response to the WAF's HTTP response definition so rules can read its status,
 * headers and body as components. getParsedComponentValue builds a ParsedObject for a component on
 * its first request and caches it in this wrapper, so later reads see the value as it was then.
 * The commit state is the wrapped response's unless setCommitted(true) forces it.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WAFResponseWrapper extends HttpServletResponseWrapper implements HttpResponseDefinition {

	
	/**
	 * Once set true, isCommitted reports true whatever the wrapped response says; false defers to
	 * the wrapped response.
	 */
	private boolean commit = false;
	
	private static final Logger LOGGER = Logger.getLogger(WAFResponseWrapper.class.getName());
	
	private Map<Component, ParsedObject> parsedObjects = new HashMap<>();
	
	public WAFResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setBody(Object body) {
	}

	@Override
	public Object getBody() throws IOException {
		// The body is the wrapped response's output stream itself, not any bytes already written
		// to it.
		return super.getOutputStream();
	}

	@Override
	public Map<String, String[]> getHeaders() {
		Map<String, String[]> headers = new HashMap<>();
		for(String headerName : super.getHeaderNames()) {
			// Every value of a repeated header goes into one array under that header's name.
			headers.put(headerName, super.getHeaders(headerName).toArray(new String[0]));
		}
		return headers;
	}

	@Override
	public void setCommitted(boolean commit) {
		this.commit = commit;
	}

	@Override
	public boolean isCommitted() {
		if(!commit) {
			return super.isCommitted();
		}
		else {
			return true;
		}
	}

	@Override
	public Object getValue() {
		return super.getResponse();
	}

	@Override
	public long getContentLength() {
		// Always -1, whatever Content-Length the response carries.
		return -1;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if(component instanceof HTTP_RESPONSE_COMPONENT) {
			HTTP_RESPONSE_COMPONENT resCom = (HTTP_RESPONSE_COMPONENT) component;
			ParsedObject po = parsedObjects.get(resCom);
			// Only a cache miss reads the live value; a status first read as 200 stays 200 here
			// even if the response status changes afterwards.
			if(po == null) {
				Object value = null;
				switch(resCom) {
					case STATUS : {
						value = getStatus();
						break;
					}
					case HEADER : {
						value = getHeaders();
						break;
					}
					case BODY : {
						try {
							value = getBody();
						} catch (IOException e) {
							// On failure value stays null, and that null is still wrapped and
							// cached for the BODY component.
							LOGGER.log(Level.SEVERE, "Getting response body fail with exception: {0}", e.getMessage());
						}
						break;
					}
				}
				po = new ParsedObject(value);
				parsedObjects.put(resCom, po);
			}
			return po;
		}
		return null;
	}

	/**
	 * The status as it is now (a rule's event takes it from here); other components give null.
	 */
	@Override
	public Object getValidatedComponentValue(Component component) {
		if(component == HTTP_RESPONSE_COMPONENT.STATUS) {
			return getStatus();
		}
		return null;
	}
	
}
