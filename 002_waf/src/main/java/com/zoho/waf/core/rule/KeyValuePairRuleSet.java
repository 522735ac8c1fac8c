package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value pair rules, found by their literal key; the rules whose key is a pattern or another
 * rule are the dynamic ones.
 */
public class KeyValuePairRuleSet extends RuleSet
{
	// No initializers: rules are added from Rule's constructor.
	private Map<Object, KeyValuePairRule> keyRules;
	private Collection<KeyValuePairRule> dynamicRules;

	public KeyValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	public void addRule(Rule rule)
	{
		super.addRule(rule);
		if(keyRules == null)
		{
			keyRules = new HashMap<>();
			dynamicRules = new ArrayList<>();
		}
		KeyValuePairRule pairRule = (KeyValuePairRule) rule;
		if(pairRule.getKey() != null)
		{
			keyRules.put(pairRule.getKey(), pairRule);
		}
		else
		{
			dynamicRules.add(pairRule);
		}
	}

	public KeyValuePairRule getRule(Object key)
	{
		return keyRules != null ? keyRules.get(key) : null;
	}

	public Collection<KeyValuePairRule> getDynamicRules()
	{
		return dynamicRules != null ? dynamicRules : new ArrayList<>();
	}

	@Override
	public TypeDefinition.TYPE getRuleSetType()
	{
		return TypeDefinition.TYPE.KEY_VALUE_PAIR_SET;
	}
}
