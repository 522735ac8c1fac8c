package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * A collection rule on an array or a JSON array.
 */
public class ArrayRule extends CollectionInputRule
{
	public ArrayRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	public TYPE getAssociatedType()
	{
		return super.getAssociatedType() == TYPE.JSONARRAY ? TYPE.JSONARRAY : TYPE.ARRAY;
	}
}
