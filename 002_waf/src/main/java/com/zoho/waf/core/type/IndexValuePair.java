/*
 * Pairs an Integer index with any value as the index/value pair type. Each INDEX_VALUE_PAIR
 * component is read from these fields once and then cached by ParsedComponents.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;

public class IndexValuePair extends ParsedComponents<IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT> implements IndexValuePairDefinition {

	private final Integer index;
	private final Object value;

	public IndexValuePair(Integer index, Object value) {
		super(INDEX_VALUE_PAIR_COMPONENT.class);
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
	protected Object getComponentValue(INDEX_VALUE_PAIR_COMPONENT component) {
		// Every component except INDEX resolves to the value; a null index passes through
		// unchanged.
		return component == INDEX_VALUE_PAIR_COMPONENT.INDEX ? index : value;
	}
}
