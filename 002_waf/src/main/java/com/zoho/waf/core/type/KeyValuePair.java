package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class KeyValuePair implements KeyValuePairDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private final Object key;
	private final Object value;

	public KeyValuePair(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (component instanceof KEY_VALUE_PAIR_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof KEY_VALUE_PAIR_COMPONENT) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				parsedObject = new ParsedObject(component == KEY_VALUE_PAIR_COMPONENT.KEY ? key : value);
				setParsedComponentValue(component, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
}
