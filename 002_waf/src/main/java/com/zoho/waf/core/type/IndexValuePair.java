package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class IndexValuePair implements IndexValuePairDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	private final Integer index;
	private final Object value;

	public IndexValuePair(Integer index, Object value) {
		this.index = index;
		this.value = value;
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (component instanceof INDEX_VALUE_PAIR_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof INDEX_VALUE_PAIR_COMPONENT) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				parsedObject = new ParsedObject(component == INDEX_VALUE_PAIR_COMPONENT.INDEX ? index : value);
				setParsedComponentValue(component, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
}
