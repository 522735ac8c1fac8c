package com.zoho.waf.core.type.def;

/**
 * A number with the TYPE (INT, LONG, FLOAT ...) it was parsed as.
 */
public interface NumericDefinition extends StringDefinition {

	@Override
	public Number getValue();
}
