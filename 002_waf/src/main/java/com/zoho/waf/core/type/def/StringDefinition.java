/*
 * Base contract for value-holding definitions. By default it reports a STRING type with no
 * properties, no components, no size and no custom components. It also has a helper that merges
 * component arrays into an index-keyed map.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.ReferenceFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface StringDefinition extends TypeDefinition {

	static final Map<String, Property> PROPERTIES = Collections.emptyMap();

	@Override
	default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	/**
	 * One mutable map is shared by every implementation that keeps this default, so a put through
	 * any of them is seen by all.
	 */
	static final Map<Integer, Component> COMPS = new HashMap<>();

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPS;
	}

	public enum STRING_REFERENCE_FORMAT implements ReferenceFormat {

		STRING, LIST, REGEX, BOOLEAN;

		public String getFormat() {
			return this.name();
		}

	}

	public Object getValue();

	@Override
	default TYPE getType() {
		return TYPE.STRING;
	}

	default Number getSize() {
		return null;
	}

	@Override
	default Object getProperty(Property property) {

		return null;
	}

	default Object getCustomComponent(String key) {
		return null;
	}

	/**
	 * Later entries win on equal indices: merging {A at 0} with {B at 0, C at 1} yields B at 0 and
	 * C at 1.
	 */
	public static Map<Integer, Component> listToMap(Component[]... componentsArray) {
		Map<Integer, Component> componentsMap = new HashMap<>();
		for (Component[] components : componentsArray) {
			for (Component component : components) {
				componentsMap.put(component.getIndex(), component);
			}
		}
		return componentsMap;
	}

}
