package com.zoho.waf.agent.attacks;

/**
 * Represents the different attacks detected by WAF.
 */
public enum Attacks {
	/**
	 * Vulnerability scan attack.
	 */
	VULNERABILITY_SCAN("ZWA_ID_0001", null),
	
	/**
	 * Malware infection attack.
	 */
	MALWARE_INFECTION("ZWA_ID_0002", null),
	
	/**
	 * Identity spoofing attack.
	 */
	IDENTITY_SPOOFING("ZWA_ID_0003", null),

	/**
	 * Path traversal attack e.g. usage of '/etc/passwd' in the request parameters to read system files.
	 */
	PATH_TRAVERSAL("ZWA_ID_0004", null),

	/**
	 * Web parameter tampering attack.
	 */
	WEB_PARAMETER_TAMPERING("ZWA_ID_0005", null),

	/**
	 * Authentication abuse attack.
	 */
	AUTHENTICATION_ABUSE("ZWA_ID_0006", null),

	/**
	 * Brute force on login attack.
	 */
	BRUTE_FORCE_ATTACK("ZWA_ID_0007", null),
	
	/**
	 * Privilege abuse attack e.g. parameter tampering like setting admin role value as true.
	 */
	PRIVILEGE_ABUSE("ZWA_ID_0008", null),

	/**
	 * Cross-site request forgery attack enables the attackers to trick the user sessions of an application and perform certain actions by using the user’s privileges.
	 */
	CROSS_SITE_REQUEST_FORGERY("ZWA_ID_0009", null),

	/**
	 * Manipulating client server protocols.
	 */
	CLIENT_SERVER_PROTOCOL_MANIPULATION("ZWA_ID_0010", null),

	/**
	 * File manipulation attack.
	 */
	FILE_MANIPULATION("ZWA_ID_0011", null),
	
	/**
	 * Cross site scripting attack.
	 */
	CROSS_SITE_SCRIPTING("ZWA_ID_0012", null),

	/**
	 * Zip Slip - Arbitrary file overriding due to compressed Zip files
	 */
	ZIP_SLIP("ZWA_ID_0013", null),
	
	SPAM("ZWA_ID_0014",null),

	DOS("ZWA_ID_0015",null),

	/**
	 * Cross Site Tracing - misusing TRACE method data to carry out attacks
	 */
	CROSS_SITE_TRACING("ZWA_ID_0016",null),
	/**
	 * The lone semicolon ends the constant list, so a new attack can be added above it with a
	 * trailing comma and no other change.
	 */
	;

	/**
	 * Both fields are set only by the constructor. Every constant passes a null description, so
	 * getDesc returns null for all of them.
	 */
	private String id, desc;

	Attacks(String id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	/**
	 * Returns the attack identifier, e.g. "ZWA_ID_0012" for CROSS_SITE_SCRIPTING.
	 */
	public String getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}
}
