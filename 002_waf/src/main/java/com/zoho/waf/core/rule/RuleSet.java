package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A set of rules joined by AND, OR or a tag expression over them. Data: the base rule keys with
 * the rules as RULE children.
 */
public class RuleSet extends Rule
{
	public static final String RULE = "RULE";

	// No initializer: initialize fills it from Rule's constructor.
	private List<Rule> rules;

	public RuleSet(RuleEngineManager ruleEngineManager) throws RuleException
	{
		super(ruleEngineManager);
	}

	public RuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	public RuleSet(RuleEngineManager ruleEngineManager, Collection<DataFormat> ruleDatas) throws RuleException
	{
		super(ruleEngineManager);
		this.logicalOperator = LogicalOperator.AND;
		for(DataFormat ruleData : ruleDatas)
		{
			addRule(ruleEngineManager.getRuleInstance(this, ruleData));
		}
	}

	/**
	 * The child rules are added before Rule's constructor parses the expression, which refers to
	 * them by tag.
	 */
	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		Collection<DataFormat> ruleDatas = object.getAllChildAsFormat(RULE);
		if(ruleDatas != null)
		{
			for(DataFormat ruleData : ruleDatas)
			{
				addRule(getRuleEngineManager().getRuleInstance(this, ruleData));
			}
		}
	}

	@Override
	public void addRule(Rule rule)
	{
		super.addRule(rule);
		if(this.rules == null)
		{
			this.rules = new ArrayList<>();
		}
		this.rules.add(rule);
	}

	public List<Rule> getRules()
	{
		return rules != null ? rules : new ArrayList<>();
	}

	public TypeDefinition.TYPE getRuleSetType()
	{
		return TypeDefinition.TYPE.RULESET;
	}

	/**
	 * Learning: an input no rule matched adds a rule learned from it.
	 */
	@Override
	public void update(Object input) throws RuleException
	{
		addRule(getRuleEngineManager().getRuleWithLearning(this, input));
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		data.put(ValueRule.TYPE_KEY, getRuleSetType().name());
		List<DataFormat> ruleDatas = new ArrayList<>();
		for(Rule rule : getRules())
		{
			ruleDatas.add(rule.getData(formatter));
		}
		data.putChildViaFormat(RULE, ruleDatas);
		return data;
	}

	public static final class Builder
	{
		private final RuleSet ruleSet;

		public Builder(RuleEngineManager ruleEngineManager, LogicalOperator logicalOperator) throws RuleException
		{
			this.ruleSet = new RuleSet(ruleEngineManager);
			this.ruleSet.logicalOperator = logicalOperator;
		}

		public Builder append(Rule rule)
		{
			this.ruleSet.addRule(rule);
			return this;
		}

		public RuleSet build()
		{
			return this.ruleSet;
		}
	}
}
