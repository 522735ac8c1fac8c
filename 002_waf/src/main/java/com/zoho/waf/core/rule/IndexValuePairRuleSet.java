/*
 * Keeps the index-value pair rules of a set in a map keyed by each rule's index, so the rule for
 * an array position is found directly, while the parent set still keeps them all in its list.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Index-value pair rules of an array, found by their index.
 */
public class IndexValuePairRuleSet extends RuleSet
{
	// No initializer: rules are added from Rule's constructor.
	private Map<Integer, IndexValuePairRule> indexRules;

	public IndexValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	public void addRule(Rule rule)
	{
		super.addRule(rule);
		// The map is made on the first added rule. Until then, getRule finds nothing.
		if(indexRules == null)
		{
			indexRules = new HashMap<>();
		}
		// Only IndexValuePairRule children fit this cast. The rule is already in the parent's list
		// when the cast runs.
		IndexValuePairRule pairRule = (IndexValuePairRule) rule;
		// A second rule with the same index replaces the first here but stays in the list.
		indexRules.put(pairRule.getIndex(), pairRule);
	}

	public IndexValuePairRule getRule(Integer index)
	{
		return indexRules != null ? indexRules.get(index) : null;
	}

	@Override
	public TypeDefinition.TYPE getRuleSetType()
	{
		return TypeDefinition.TYPE.INDEX_VALUE_PAIR_SET;
	}
}
