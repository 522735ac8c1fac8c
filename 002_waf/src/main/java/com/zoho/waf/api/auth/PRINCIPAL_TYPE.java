package com.zoho.waf.api.auth;

/**
 * Who an AUTHORIZATION rule admits; its PRINCIPAL value is compared with name().
 */
public enum PRINCIPAL_TYPE {
	USER,
	SYSTEM
}
