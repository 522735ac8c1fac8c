/*
 * Holds one part of a multipart form: field name, file name, headers and content, plus a stream
 * over that content that is built when first needed. It can be filled field by field through the
 * setters, or from a DataFormat record keyed by FORM_DATA_COMPONENT names. During validation,
 * getParsedComponentValue caches each component's raw value in a map, setValidatedComponentValue
 * writes a checked value back into the live field, and getValidatedComponentValue then reads that
 * field.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.util.TypeInstanceUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.format.DataFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FormData implements FormDataDefinition {

	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Cache for getParsedComponentValue; entries are not cleared when the live fields change.
	 */
	protected Map<Component, ParsedObject> parsedComponents;
	protected String fieldName;
	protected Map<String, String[]> headers;
	protected String fileName;
	protected String contentType;
	protected Object content;
	/**
	 * Built from content on demand by getInputStream; once set, it is returned as it is until
	 * something sets it to null.
	 */
	protected InputStream inputStream;

	public FormData() {
	}

	public FormData(String fieldName) {
		this.fieldName = fieldName;
	}

	public FormData(DataFormat dataFormat) {
		this.fieldName = dataFormat.getString(FORM_DATA_COMPONENT.FIELD_NAME.name());
		this.fileName = dataFormat.getString(FORM_DATA_COMPONENT.FILE_NAME.name());
		// Content is read as a String here, so the stream is made at once from its UTF-8 bytes.
		this.content = dataFormat.getString(FORM_DATA_COMPONENT.CONTENT.name());
		if (this.content instanceof String) {
			this.inputStream = new ByteArrayInputStream(((String) this.content).getBytes(StandardCharsets.UTF_8));
		}
		// newMap gives one value a header; each becomes a one-value array.
		Map<?, ?> headerValues = TypeInstanceUtil.newMap(dataFormat.getFirstChildAsFormat(FORM_DATA_COMPONENT.HEADER.name()));
		this.headers = new HashMap<>();
		headerValues.forEach((name, value) -> addHeader((String) name, String.valueOf(value)));
		// The lookup uses the exact key "Content-Type" in a HashMap, so a header spelled with
		// other letter case does not set contentType.
		this.contentType = getContentType(headers);
	}

	private static String getContentType(Map<String, String[]> headers) {
		if (headers.containsKey(CONTENT_TYPE)) {
			// Only the first value counts when several were added.
			return headers.get(CONTENT_TYPE)[0];
		}
		return null;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	public void addHeader(String name, String[] value) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put(name, value);
	}

	/**
	 * Appends rather than replaces, by copying into an array one element longer: adding "a" and
	 * then "b" under one name gives ["a", "b"].
	 */
	public void addHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		if (!headers.containsKey(name)) {
			headers.put(name, new String[] {});
		}
		String[] values = headers.get(name);
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
		headers.put(name, values);
	}

	@Override
	public String getHeader(String name) {
		if (headers != null) {
			String[] values = headers.get(name);
			if (values != null) {
				return values[0];
			}
		}
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		if (headers != null) {
			String[] values = headers.get(name);
			if (values != null) {
				// Arrays.asList gives a fixed-size view over the stored array.
				return Arrays.asList(values);
			}
		}
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		if (headers != null) {
			// The live key set of the map, not a copy.
			return headers.keySet();
		}
		return null;
	}

	public Map<String, String[]> getHeaders() {
		return headers;
	}

	@Override
	public Object getValue() {
		return null;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	/**
	 * Leaves inputStream as it is; for getInputStream to rebuild from new content, call
	 * setInputStream(null) or set CONTENT through setValidatedComponentValue.
	 */
	public void setContent(Object content) {
		this.content = content;
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// String content is encoded as UTF-8, byte arrays are wrapped and streams are used
		// directly; any other content, or null, leaves the result null. The same stream object is
		// returned on every later call, so its read position carries over.
		if (inputStream == null) {
			if (content instanceof String) {
				inputStream = new ByteArrayInputStream(((String) content).getBytes("UTF-8"));
			} else if (content instanceof byte[]) {
				inputStream = new ByteArrayInputStream((byte[]) content);
			} else if (content instanceof InputStream) {
				inputStream = (InputStream) content;
			}
		}
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// Components of another kind give null here, though setParsedComponentValue accepts any
		// component.
		if (component instanceof FORM_DATA_COMPONENT) {
			FORM_DATA_COMPONENT partComponent = (FORM_DATA_COMPONENT) component;

			ParsedObject parsedObject = parsedComponents != null ? parsedComponents.get(partComponent) : null;
			// The first request takes the raw value from the live field and caches it, so later
			// changes to that field are not seen here.
			if (parsedObject == null) {
				Object obj = null;
				switch (partComponent) {
				case FIELD_NAME:
					obj = getFieldName();
					break;
				case HEADER:
					obj = getHeaders();
					break;
				case FILE_NAME:
					obj = getFileName();
					break;
				case CONTENT:
					obj = getContent();
					break;
				default:
					break;
				}

				parsedObject = new ParsedObject(obj);
				setParsedComponentValue(partComponent, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValidatedComponentValue(Component component, Object value) {
		if (component instanceof FORM_DATA_COMPONENT) {
			FORM_DATA_COMPONENT partComponent = (FORM_DATA_COMPONENT) component;

			switch (partComponent) {
			case FIELD_NAME:
				this.fieldName = (String) value;
				break;
			case HEADER:
				// Replaces the whole header map; contentType is not recomputed from it.
				this.headers = (Map<String, String[]>) value;
				break;
			case FILE_NAME:
				this.fileName = (String) value;
				break;
			case CONTENT:
				this.content = value;
				// Cleared so that getInputStream rebuilds from the new content.
				this.inputStream = null;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		if (component instanceof FORM_DATA_COMPONENT) {
			FORM_DATA_COMPONENT partComponent = (FORM_DATA_COMPONENT) component;

			switch (partComponent) {
			case FIELD_NAME:
				return getFieldName();
			case HEADER:
				return getHeaders();
			case FILE_NAME:
				return getFileName();
			case CONTENT:
				return getContent();
			default:
				break;
			}
		}
		return null;
	}
}
