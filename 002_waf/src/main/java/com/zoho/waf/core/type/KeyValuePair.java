/*
 * Pairs a key with a value, both of any type. Each KEY_VALUE_PAIR component is read from these
 * fields once and cached by ParsedComponents.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;

public class KeyValuePair extends ParsedComponents<KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT> implements KeyValuePairDefinition {

	private final Object key;
	private final Object value;

	public KeyValuePair(Object key, Object value) {
		super(KEY_VALUE_PAIR_COMPONENT.class);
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
	protected Object getComponentValue(KEY_VALUE_PAIR_COMPONENT component) {
		// Every component except KEY resolves to the value.
		return component == KEY_VALUE_PAIR_COMPONENT.KEY ? key : value;
	}
}
