package com.zoho.waf.core.type;

import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The parsed component values of a typed value: each is read once from the value's own fields
 * (getComponentValue) and kept, so that a validator's refined value can replace it. Components of
 * other types give null.
 */
public abstract class ParsedComponents<C extends Component> {

	private final Class<C> componentType;
	private Map<Component, ParsedObject> parsedComponents;

	protected ParsedComponents(Class<C> componentType) {
		this.componentType = componentType;
	}

	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (componentType.isInstance(component)) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	public ParsedObject getParsedComponentValue(Component component) {
		if (componentType.isInstance(component)) {
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(component);
			if (parsedObject == null) {
				parsedObject = new ParsedObject(getComponentValue(componentType.cast(component)));
				setParsedComponentValue(component, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}

	protected abstract Object getComponentValue(C component);
}
