package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * A rule that a boolean value equals its reference, such as one of IPRule's flags.
 */
public class BooleanRule extends ValueRule
{
	public BooleanRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	public BooleanRule(RuleEngineManager ruleEngineManager, Rule parent, String name, boolean value) throws RuleException
	{
		super(ruleEngineManager, parent, name, value);
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.BOOLEAN;
	}
}
