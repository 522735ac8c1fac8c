package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.FileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file part of a multipart request, already copied to a temp file. The content is read from
 * that copy, not from the part, because the part may be gone by then (WAFRequestWrapper deletes
 * it).
 */
public class UploadedFileItem extends FileItem implements UploadedFileDefinition {

	private static final Logger LOGGER = Logger.getLogger(UploadedFileItem.class.getName());

	private final File tmpFile;
	private final String uploadContentType;
	private String detectedContentType;
	private boolean isContentTypeDetected;

	public UploadedFileItem(FormDataDefinition formData, File tmpFile) {
		super(formData.getFileName(), null);
		this.tmpFile = tmpFile;
		this.uploadContentType = formData.getContentType();
	}

	public File getTmpFile() {
		return tmpFile;
	}

	/**
	 * A stream over the temp file, opened on first use and kept, so it can be read once. Null when
	 * the file cannot be opened.
	 */
	@Override
	public Object getContent() {
		if (content == null) {
			try {
				content = new FileInputStream(tmpFile);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Uploaded file \"{0}\" could not be opened", tmpFile);
			}
		}
		return content;
	}

	/**
	 * The type guessed from the file's first bytes (JDK magic numbers), or null when unknown.
	 */
	private String getDetectedContentType() {
		if (!isContentTypeDetected) {
			isContentTypeDetected = true;
			try (InputStream in = new BufferedInputStream(new FileInputStream(tmpFile))) {
				detectedContentType = URLConnection.guessContentTypeFromStream(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Content type detection failed for \"{0}\"", tmpFile);
			}
		}
		return detectedContentType;
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof UPLOADED_FILE_COMPONENT) {
			switch ((UPLOADED_FILE_COMPONENT) component) {
				case DETECTED_CONTENT_TYPE:
					return new ParsedObject(getDetectedContentType());
				case UPLOAD_CONTENT_TYPE:
					return new ParsedObject(uploadContentType);
				default:
			}
		}
		// FileItem reads the content field directly, so the stream is opened first.
		if (component == FILE_COMPONENT.CONTENT) {
			getContent();
		}
		return super.getParsedComponentValue(component);
	}
}
