/*
 * Adapts a container's multipart Part to FormDataDefinition, passing name, file name, headers,
 * content type and streams straight through to the Part. Component values are built on first
 * request and cached per component, so a repeat query for the same component returns the same
 * ParsedObject. Plain field values are not exposed through getValue.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Part;

/**
 * One part of a multipart request, read straight from the container's Part.
 */
public class WAFPartFormData implements FormDataDefinition {

	private static final Logger LOGGER = Logger.getLogger(WAFPartFormData.class.getName());

	private final Part part;
	/**
	 * Created on the first setParsedComponentValue and null until then, so readers check it before
	 * get; a later put for the same component replaces the earlier value.
	 */
	private Map<Component, ParsedObject> parsedComponents;

	public WAFPartFormData(Part part) {
		this.part = part;
	}

	@Override
	public String getFieldName() {
		return part.getName();
	}

	/**
	 * The file name the client sent; null for a plain form field.
	 */
	@Override
	public String getFileName() {
		return part.getSubmittedFileName();
	}

	@Override
	public String getHeader(String name) {
		return part.getHeader(name);
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return part.getHeaders(name);
	}

	@Override
	public Collection<String> getHeaderNames() {
		return part.getHeaderNames();
	}

	@Override
	public String getContentType() {
		return part.getContentType();
	}

	/**
	 * A new stream over the part on each call.
	 */
	@Override
	public Object getContent() throws IOException {
		return part.getInputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return part.getInputStream();
	}

	@Override
	public Object getValue() {
		// Always null: the part's data is reached only through the streams.
		return null;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, componentValue);
	}

	/**
	 * Same shape as FormData: HEADER is a name to values map, CONTENT a stream over the part.
	 */
	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// Components of other types give null and nothing is cached for them.
		if (!(component instanceof FORM_DATA_COMPONENT)) {
			return null;
		}
		// A cached entry wins, including one stored from outside through setParsedComponentValue.
		ParsedObject parsedObject = parsedComponents != null ? parsedComponents.get(component) : null;
		if (parsedObject == null) {
			Object obj = null;
			switch ((FORM_DATA_COMPONENT) component) {
			case FIELD_NAME:
				obj = getFieldName();
				break;
			case HEADER:
				Map<String, String[]> headers = new HashMap<>();
				for (String name : getHeaderNames()) {
					// Each header name maps to all its values, so two Accept lines give a
					// two-element array.
					headers.put(name, getHeaders(name).toArray(new String[0]));
				}
				obj = headers;
				break;
			case FILE_NAME:
				obj = getFileName();
				break;
			case CONTENT:
				try {
					// The stream opened here is cached with the result, so later calls return this
					// one stream rather than a new one as getContent does.
					obj = getContent();
				} catch (IOException e) {
					// On failure obj stays null and a ParsedObject holding null is cached, so the
					// read is not tried again.
					LOGGER.log(Level.WARNING, "Content of part \"{0}\" could not be read", getFieldName());
				}
				break;
			default:
				break;
			}
			parsedObject = new ParsedObject(obj);
			setParsedComponentValue(component, parsedObject);
		}
		return parsedObject;
	}
}
