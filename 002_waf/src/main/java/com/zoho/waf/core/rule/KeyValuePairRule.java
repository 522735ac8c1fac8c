package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * A rule on a key and its value: a KEY rule (or a literal KEY) and a VALUE rule, as children.
 */
public class KeyValuePairRule extends ValueRule
{
	public static final String KEY = "KEY";

	public KeyValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		Object key = object.get(KEY);
		if(key != null && !(key instanceof DataFormat) && !object.isChild(key))
		{
			setComponentRule(KEY_VALUE_PAIR_COMPONENT.KEY, new ValueRule(getRuleEngineManager(), this, null, key.toString()));
		}
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.KEY_VALUE_PAIR;
	}

	/**
	 * The literal key when the key rule is an exact one, else null: such a rule is a dynamic one.
	 */
	public String getKey()
	{
		Rule keyRule = getKeyRule();
		if(keyRule instanceof ValueRule && ((ValueRule) keyRule).isSimpleRule())
		{
			return (String) keyRule.getReference();
		}
		return null;
	}

	public Rule getKeyRule()
	{
		return getComponentRule(KEY_VALUE_PAIR_COMPONENT.KEY);
	}

	public Rule getValueRule()
	{
		return getComponentRule(KEY_VALUE_PAIR_COMPONENT.VALUE);
	}
}
