/*
 * Wraps a boolean as a string definition whose size is a short 4 for true and 5 for false; it
 * keeps no parsed components, so setting one is ignored and reading one gives null.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.validator.ParsedObject;

public class BooleanType implements StringDefinition {

	Boolean value;

	public BooleanType(boolean bool) {
		this.value = bool;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		return;
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		return null;
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public Number getSize() {
		return (short) (value ? 4 : 5);
	}
}
