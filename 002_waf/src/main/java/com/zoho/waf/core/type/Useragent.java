/*
 * Holds a User-Agent already split into device name and type, OS name with major and minor
 * version, and browser name with major and minor version. Rules check these as USERAGENT_COMPONENT
 * entries. ParsedComponents reads each entry once through getComponentValue and caches the wrapped
 * value.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.UseragentDefinition;

/**
 * A User-Agent already split into device, OS and browser. getValue returns the item itself; rules
 * check its components.
 */
public class Useragent extends ParsedComponents<UseragentDefinition.USERAGENT_COMPONENT> implements UseragentDefinition {

	private final String deviceName;
	private final String deviceType;
	private final String osName;
	/**
	 * Versions are plain ints, so there is no null for an unknown version; the value the parser
	 * stores for that case is kept as given.
	 */
	private final int osMajorVersion;
	private final int osMinorVersion;
	private final String browserName;
	private final int browserMajorVersion;
	private final int browserMinorVersion;

	public Useragent(String deviceName, String deviceType, String osName, int osMajorVersion, int osMinorVersion, String browserName, int browserMajorVersion, int browserMinorVersion) {
		super(USERAGENT_COMPONENT.class);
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
	protected Object getComponentValue(USERAGENT_COMPONENT component) {
		switch (component) {
			case DEVICE_NAME:
				return deviceName;
			case DEVICE_TYPE:
				return deviceType;
			case OS_NAME:
				return osName;
			case OS_MAJOR_VERSION:
				// Each int version is boxed to an Integer when it is wrapped.
				return osMajorVersion;
			case OS_MINOR_VERSION:
				return osMinorVersion;
			case BROWSER_NAME:
				return browserName;
			case BROWSER_MAJOR_VERSION:
				return browserMajorVersion;
			case BROWSER_MINOR_VERSION:
				return browserMinorVersion;
			default:
				// Any constant without a field here gives null.
				return null;
		}
	}
}
