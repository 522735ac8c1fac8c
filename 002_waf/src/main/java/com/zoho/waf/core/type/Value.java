package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class Value implements StringDefinition {

	private Map<Component, ParsedObject> parsedObject;

	private String value;

	/**
	 * Null is accepted here, but getSize then throws NullPointerException.
	 */
	public Value(String inputString) {
		this.value = inputString;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if(this.parsedObject == null) {
			this.parsedObject = new HashMap<>();
		}
		this.parsedObject.put(component, componentValue);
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
		// Counts UTF-16 chars, so "héllo" gives 5.
		int len = this.value.length();
		return TypeDiscovery.getNumericTypeObject(len);
	}

}
