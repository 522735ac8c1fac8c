/*
 * Defines the INDEX_VALUE_PAIR rule: an optional integer INDEX, read from and written back to the
 * rule data, plus the rule on the VALUE component.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule on the value at one INDEX of an array: its VALUE child.
 */
public class IndexValuePairRule extends ValueRule
{
	public static final String INDEX = "INDEX";

	private Integer index;

	public IndexValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		Object indexValue = object.get(INDEX);
		// A nested format or a child under INDEX is not a position, so index stays null for it.
		if(indexValue != null && !(indexValue instanceof DataFormat) && !object.isChild(indexValue))
		{
			index = WAFCommonUtil.toInt(indexValue);
		}
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.INDEX_VALUE_PAIR;
	}

	/**
	 * Null when the data gave no plain INDEX value.
	 */
	public Integer getIndex()
	{
		return index;
	}

	public Rule getValueRule()
	{
		// Comes from the component rules by INDEX_VALUE_PAIR_COMPONENT.VALUE, not from a field of
		// this class.
		return getComponentRule(INDEX_VALUE_PAIR_COMPONENT.VALUE);
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		if(index != null)
		{
			data.put(INDEX, index);
		}
		return data;
	}
}
