package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.TypeDefinition;

/**
 * A derived attribute of a typed input (an IP being internal, a file being malicious). getName is
 * the key a rule's data uses for it.
 */
public interface Property {

	public String getName();

	public TypeDefinition.TYPE getPropertyType();

	/**
	 * Learning creates rules only for properties that opt in.
	 */
	public default boolean isAllowedForLearn() {
		return false;
	}
}
