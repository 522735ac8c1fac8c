/*
 * Wraps a Number together with the TYPE it was parsed as. A number has no components, so storing a
 * parsed component does nothing and every lookup gives null.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.validator.ParsedObject;

/**
 * A parsed number together with the TYPE it was parsed as.
 */
public class Numeric implements NumericDefinition {

	private final TYPE type;
	private final Number value;

	public Numeric(TYPE type, Number value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public TYPE getType() {
		return type;
	}

	@Override
	public Number getValue() {
		return value;
	}

	/**
	 * Discards the given value, since there is no component to hold it.
	 */
	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		return null;
	}

	@Override
	public String toString() {
		// A null value prints as "null" rather than throwing.
		return String.valueOf(value);
	}
}
