package com.zoho.waf.core.type;

/**
 * The form a rule's reference is written in (plain string, list, regex ...).
 */
public interface ReferenceFormat {

	public String getFormat();
}
