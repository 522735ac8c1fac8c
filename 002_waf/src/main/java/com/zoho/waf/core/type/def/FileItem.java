/*
 * Holds an in-memory file: a name, its content and an optional hash, with the extension taken from
 * the name at construction. Parsed lookups wrap a raw field in a ParsedObject on first use and
 * cache it. Validated lookups read the current fields directly. isMalicious always answers false.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class FileItem implements FileDefinition {
	
	private Map<Component, ParsedObject> parsedComponents;

	private String fileName;
	private String fileExtension;
	protected Object content;
	
	private String hash;
	
	public FileItem(String fileName, Object content) {
		this.fileName = fileName;
		this.content = content;
		initFileExtension();
	}
	
	/**
	 * Takes the text after the last dot: "report.tar.gz" gives "gz" and "archive." gives an empty
	 * string. "README" or a null name leaves the extension null.
	 */
	private void initFileExtension() {
		if(fileName != null) {
			int idx = fileName.lastIndexOf(".");
			if(idx != -1) {
				fileExtension = fileName.substring(idx + 1);
			}
		}
	}
	
	/**
	 * Only the name changes here; the extension computed in the constructor stays as it was.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	public String getFileName() {
		return this.fileName;
	}
	
	public String getFileExtension() {
		return this.fileExtension;
	}
	
	@Override
	public Object getContent() {
		return content;
	}
	
	@Override
	public Object getValue() {
		return this;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public String getHash() {
		return this.hash;
	}
	
	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		// Components from other enums are ignored, and the map is created only on the first
		// accepted store.
		if(component instanceof FILE_COMPONENT) {
			if(this.parsedComponents == null) {
				this.parsedComponents = new HashMap<>();
			}
			this.parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if(component instanceof FILE_COMPONENT) {
			FILE_COMPONENT fileComponent = (FILE_COMPONENT) component;
			ParsedObject parsedObject = (this.parsedComponents == null) ? null : this.parsedComponents.get(fileComponent);
			// On a miss the current field is wrapped and cached, even when it is null. Later calls
			// then keep returning that first wrapper, for example after setHash.
			if(parsedObject == null) {
				Object object = null;
				switch(fileComponent) {
					case FILE_NAME:
						object = fileName;
						break;
					case FILE_EXTENSION:
						object = fileExtension;
						break;
					case CONTENT:
						object = content;
						break;
					case HASH:
						object = hash;
						break;
					default:
				}
				parsedObject = new ParsedObject(object);
				setParsedComponentValue(fileComponent, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}

	@Override
	public void setValidatedComponentValue(Component component, Object value) {
		
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		// Unlike the parsed lookup, this reads the live fields on every call, so it reflects
		// setFileName and setHash.
		if(component instanceof FILE_COMPONENT) {
			FILE_COMPONENT fileComponent = (FILE_COMPONENT) component;
			switch(fileComponent) {
				case FILE_NAME:
					return getFileName();
				case FILE_EXTENSION:
					return getFileExtension();
				case CONTENT:
					return getContent();
				case HASH:
					return getHash();
				default:
			}
		}
		return null;
	}

	@Override
	public boolean isMalicious() {
		return false;
	}

}
