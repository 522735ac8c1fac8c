package com.zoho.waf.core.parser.file;

import com.zoho.waf.core.type.FormData;

import java.io.InputStream;
import java.util.Map;

/**
 * One part read by RequestFileUploadParser. Its content is the part's stream, which reads the
 * request body directly and so can be read once, before the parser moves to the next part.
 */
public class WAFFileItemFormData extends FormData {

	WAFFileItemFormData(String fieldName, String fileName, String contentType, Map<String, String[]> headers, InputStream inputStream) {
		super(fieldName);
		this.fileName = fileName;
		this.contentType = contentType;
		this.headers = headers;
		this.content = inputStream;
		this.inputStream = inputStream;
	}

	/**
	 * Replaces the content as well, so the CONTENT component reads the new stream too.
	 */
	@Override
	public void setInputStream(InputStream inputStream) {
		super.setInputStream(inputStream);
		this.content = inputStream;
	}
}
