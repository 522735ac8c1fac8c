/*
 * Declares the FORM_DATA type for one part of a multipart body. It has four components: field
 * name, header, file name and content, at indexes 0 to 3. Only the field name and file name are
 * allowed for learning. Implementers supply header access, the content type and the content,
 * either as an object or as a stream; UploadedFileItem takes its file name and upload content type
 * from these getters.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One part of a multipart/form-data body.
 */
public interface FormDataDefinition extends StringDefinition {

	public enum FORM_DATA_COMPONENT implements Component {
		FIELD_NAME("field_name", 0, true),
		HEADER("header", 1, false),
		FILE_NAME("file_name", 2, true),
		CONTENT("content", 3, false);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private FORM_DATA_COMPONENT(String value, int index, boolean allowedForLearn) {
			this.value = value;
			this.index = index;
			this.allowedForLearn = allowedForLearn;
		}

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public int getIndex() {
			return this.index;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	/**
	 * The map is keyed by getIndex. Collectors.toMap throws IllegalStateException on a duplicate
	 * key, so the indexes must stay distinct.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(FORM_DATA_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.FORM_DATA;
	}

	public String getFieldName();

	/**
	 * Null for a plain form field; set for a file part.
	 */
	public String getFileName();

	/**
	 * Gives a single header value; getHeaders returns every value for a name that repeats.
	 */
	public String getHeader(String name);

	public Collection<String> getHeaders(String name);

	public Collection<String> getHeaderNames();

	/**
	 * The type the client declared for the part, which UploadedFileItem keeps as its upload
	 * content type.
	 */
	public String getContentType();

	/**
	 * Reading the content may hit the body and so can fail with IOException, as can
	 * getInputStream.
	 */
	public Object getContent() throws IOException;

	public InputStream getInputStream() throws IOException;
}
