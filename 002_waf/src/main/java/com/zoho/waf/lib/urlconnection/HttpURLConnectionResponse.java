package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition.HTTP_RESPONSE_COMPONENT;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.MapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The response of an outbound HttpURLConnection, typed as an HTTP response so that response rules
 * and ingress policies can check its status, headers and body.
 */
public class HttpURLConnectionResponse implements StringDefinition {

	private static final Logger LOGGER = Logger.getLogger(HttpURLConnectionResponse.class.getName());

	private final HttpURLConnection connection;
	private InputStream body;
	private final Map<Component, ParsedObject> parsedObjects = new HashMap<>();

	public HttpURLConnectionResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getLocationHeader() {
		return connection.getHeaderField("Location");
	}

	/**
	 * -1 when the response declares no length.
	 */
	public long getContentLength() {
		return connection.getContentLengthLong();
	}

	/**
	 * The connection's body stream, or the stream set through setBody. An error status has only
	 * an error stream, which may be null.
	 */
	public InputStream getBody() throws IOException {
		if (body == null) {
			body = getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		}
		return body;
	}

	public void setBody(InputStream body) {
		this.body = body;
	}

	/**
	 * The connection itself, as the value a response rule checks through its components.
	 */
	@Override
	public Object getValue() {
		return connection;
	}

	@Override
	public TYPE getType() {
		return TYPE.HTTP_RESPONSE;
	}

	@Override
	public Map<String, Property> getProperties() {
		return Collections.emptyMap();
	}

	@Override
	public Map<Integer, Component> getComponents() {
		return HttpResponseDefinition.COMPONENTS;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		parsedObjects.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (!(component instanceof HTTP_RESPONSE_COMPONENT)) {
			return null;
		}
		ParsedObject parsedObject = parsedObjects.get(component);
		if (parsedObject == null) {
			Object value = null;
			try {
				switch ((HTTP_RESPONSE_COMPONENT) component) {
					case STATUS:
						value = getStatusCode();
						break;
					case HEADER:
						value = MapUtil.valueListToArray(connection.getHeaderFields());
						break;
					case BODY:
						value = getBody();
						break;
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Reading response {0} failed with exception: {1}", new Object[]{component.getName(), e.getMessage()});
			}
			parsedObject = new ParsedObject(value);
			parsedObjects.put(component, parsedObject);
		}
		return parsedObject;
	}
}
