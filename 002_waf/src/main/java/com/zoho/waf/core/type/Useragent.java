package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.UseragentDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A User-Agent already split into device, OS and browser. getValue returns the item itself; rules
 * check its components.
 */
public class Useragent implements UseragentDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private final String deviceName;
	private final String deviceType;
	private final String osName;
	private final int osMajorVersion;
	private final int osMinorVersion;
	private final String browserName;
	private final int browserMajorVersion;
	private final int browserMinorVersion;

	public Useragent(String deviceName, String deviceType, String osName, int osMajorVersion, int osMinorVersion, String browserName, int browserMajorVersion, int browserMinorVersion) {
		this.deviceName = deviceName;
		this.deviceType = deviceType;
		this.osName = osName;
		this.osMajorVersion = osMajorVersion;
		this.osMinorVersion = osMinorVersion;
		this.browserName = browserName;
		this.browserMajorVersion = browserMajorVersion;
		this.browserMinorVersion = browserMinorVersion;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (component instanceof USERAGENT_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof USERAGENT_COMPONENT) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				Object value = null;
				switch ((USERAGENT_COMPONENT) component) {
					case DEVICE_NAME:
						value = deviceName;
						break;
					case DEVICE_TYPE:
						value = deviceType;
						break;
					case OS_NAME:
						value = osName;
						break;
					case OS_MAJOR_VERSION:
						value = osMajorVersion;
						break;
					case OS_MINOR_VERSION:
						value = osMinorVersion;
						break;
					case BROWSER_NAME:
						value = browserName;
						break;
					case BROWSER_MAJOR_VERSION:
						value = browserMajorVersion;
						break;
					case BROWSER_MINOR_VERSION:
						value = browserMinorVersion;
						break;
					default:
				}
				parsedObject = new ParsedObject(value);
				setParsedComponentValue(component, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
}
