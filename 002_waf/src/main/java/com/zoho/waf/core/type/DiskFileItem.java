/*
 * Describes a file on disk for validation: its name, parent directory and the kind of access
 * (read, create or update) being checked. Content is loaded from the file only on first request.
 * The directory component is derived and cached in a per-instance map the first time it is asked
 * for, and components of other kinds go to the parent FileItem.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileItem;
import com.zoho.waf.core.util.FileUtil;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskFileItem extends FileItem implements DiskFileDefinition {

	private static final Logger LOGGER = Logger.getLogger(DiskFileItem.class.getName());

	private Map<Component, ParsedObject> parsedComponents;

	private final File file;
	private ACCESS_TYPE accessType;
	private String directory;

	public DiskFileItem(File file, ACCESS_TYPE accessType) {
		// Content starts null so that getContent reads the file lazily.
		super(file.getName(), null);
		this.file = file;
		this.accessType = accessType;
		// File.getParent gives null for a file with no parent path, so getDirectory may return
		// null.
		setDirectory(file.getParent());
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public Object getContent() {
		// A failed read leaves content null, so the next call tries the file again.
		if (content == null) {
			content = getParsedContentObject();
		}
		return content;
	}

	private Object getParsedContentObject() {
		try {
			return FileUtil.getContent(file);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Content parsing from file failed");
		}
		return null;
	}

	@Override
	public ACCESS_TYPE getAccessType() {
		return accessType;
	}

	@Override
	public Object getProperty(Property property) {
		// Gives a Boolean only for READ, CREATE and UPDATE, true when it matches the access type;
		// any other property gives null.
		if (property instanceof DiskFileDefinition.DISK_FILE_PROPERTY) {
			DiskFileDefinition.DISK_FILE_PROPERTY diskFileProperty = (DiskFileDefinition.DISK_FILE_PROPERTY) property;
			switch (diskFileProperty) {
			case READ:
				return getAccessType() == ACCESS_TYPE.READ;
			case CREATE:
				return getAccessType() == ACCESS_TYPE.CREATE;
			case UPDATE:
				return getAccessType() == ACCESS_TYPE.UPDATE;
			default:
				break;
			}
		}
		return null;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		// Only disk-file components are stored; others are dropped silently.
		if (component instanceof DiskFileDefinition.DISK_FILE_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof DiskFileDefinition.DISK_FILE_COMPONENT) {
			DiskFileDefinition.DISK_FILE_COMPONENT fileComponent = (DiskFileDefinition.DISK_FILE_COMPONENT) component;

			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(fileComponent);

			// Computed once and cached, so setDirectory has to come before the first parsed read
			// to be seen here. Components other than DIRECTORY are cached as a ParsedObject that
			// holds null.
			if (parsedObject == null) {
				Object object = null;
				switch (fileComponent) {
				case DIRECTORY:
					object = getDirectory();
					break;
				default:
					break;
				}
				parsedObject = new ParsedObject(object);
				setParsedComponentValue(fileComponent, parsedObject);
			}
			return parsedObject;
		}
		return super.getParsedComponentValue(component);
	}

	/**
	 * Validated values are ignored; getValidatedComponentValue reads DIRECTORY from the field and
	 * gives null for every other component.
	 */
	@Override
	public void setValidatedComponentValue(Component component, Object value) {
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		if (component instanceof DiskFileDefinition.DISK_FILE_COMPONENT) {
			DiskFileDefinition.DISK_FILE_COMPONENT fileComponent = (DiskFileDefinition.DISK_FILE_COMPONENT) component;

			switch (fileComponent) {
			case DIRECTORY:
				return getDirectory();
			default:
				break;
			}
		}

		return null;
	}
}
