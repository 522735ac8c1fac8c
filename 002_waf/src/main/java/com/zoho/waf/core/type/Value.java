/*
 * Wraps a raw input string as a STRING-typed definition: the string itself is the value, its
 * character count is the size, and parsed component results go into a map that is created on the
 * first store.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class Value implements StringDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private String value;

	public Value(String inputString) {
		this.value = inputString;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if(this.parsedComponents == null) {
			this.parsedComponents = new HashMap<>();
		}
		this.parsedComponents.put(component, componentValue);
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		return null;
	}

	@Override
	public Number getSize() {
		int len = this.value.length();
		return TypeDiscovery.getNumericTypeObject(len);
	}

}
