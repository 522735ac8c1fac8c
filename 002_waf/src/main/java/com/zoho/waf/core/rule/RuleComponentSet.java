/*
 * Extends RuleSet with an index of its ValueRule members by component, so rules can be looked up
 * by component and value. addRule first hands each rule to the parent set. For a ValueRule, it
 * also files the rule under the null key for its custom-components rule and under the component of
 * its first component rule. Within each component, simple or pattern sub-rules key the owning rule
 * by their literal string or regex source, and all other sub-rules add it to an unkeyed set.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class RuleComponentSet extends RuleSet
{
	/**
	 * Created on the first addRule call; the null key holds rules filed through their
	 * custom-components rule.
	 */
	private Map<Component, MapAndSet<String, Set<Rule>, Rule>> componentCache;

	public RuleComponentSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException 
	{
		super(ruleEngineManager, parent, ro);
	}

	public RuleComponentSet(RuleEngineManager ruleEngineManager, Collection<DataFormat> ruleDatas) throws RuleException
	{
		super(ruleEngineManager, ruleDatas);
	}

	private RuleComponentSet(RuleEngineManager ruleEngineManager) throws RuleException
	{
		super(ruleEngineManager);
	}

	@Override
	public void addRule(Rule rule)
	{
		// Every rule joins the set; only ValueRule is indexed by its components, and the others
		// are checked as a whole.
		super.addRule(rule);
		if(this.componentCache == null)
		{
			this.componentCache = new HashMap<>();
		}

		if(rule instanceof ValueRule)
		{
			ValueRule valueRule =((ValueRule) rule); 

			if(valueRule.getCustomComponentsRule() != null) 
			{
				addRuleByComponent(valueRule, valueRule.getCustomComponentsRule(), null);
			}

			if(valueRule.getComponentRules() != null)
			{
				Iterator<Map.Entry<Rule, Component>> iterator = valueRule.getComponentRules().entrySet().iterator();

				// only the first component rule is indexed
				if(iterator.hasNext())
				{
					Map.Entry<Rule, Component> componentRuleEntry = iterator.next();
					Component component = componentRuleEntry.getValue();
					Rule componentRule = componentRuleEntry.getKey();

					addRuleByComponent(valueRule, componentRule, component);
				}
			}
		}
	}

	private void addRuleByComponent(Rule rule, Rule subcomponentRule, Component component)
	{
		if(this.componentCache.containsKey(component) == false)
		{
			// Each component gets a map from value or pattern to rules, plus a set for rules that
			// cannot be keyed.
			this.componentCache.put(component, new MapAndSet<>(new StringOrPatternKeyMap<>(), new HashSet<>()));
		}

		MapAndSet<String, Set<Rule>, Rule> flattenedValueMapAndSet = this.componentCache.get(component);

		if(!(subcomponentRule instanceof ValueRule))
			{
				// A sub-rule that is not a ValueRule has no single value to key on, so the owning
				// rule goes into the unkeyed set.
				this.componentCache.get(component).addEntry(rule);
			}
			else
			{
				ValueRule valueRule = (ValueRule)subcomponentRule;
				if(valueRule.isSimpleRule() || valueRule.isPatternRule())
				{
					StringOrPatternKeyMap<String, Set<Rule>> flattenedValMap = (StringOrPatternKeyMap<String, Set<Rule>>) flattenedValueMapAndSet.getMap();
					// A pattern sub-rule on "a.*" is keyed by the source text "a.*" and flagged as
					// a pattern; a simple one is keyed by its string reference.
					String value = valueRule.isPatternRule() ? ((Pattern)valueRule.getReference()).pattern() : (String) valueRule.getReference();
					Set<Rule> ruleList = flattenedValMap.get(value);

					if(ruleList == null)
					{
						ruleList = new HashSet<>();
						flattenedValMap.put(value, ruleList, valueRule.isPatternRule());
					}

					// Rules that share a value share one set, and adding the same rule twice
					// leaves one entry.
					ruleList.add(rule);
				}
				else
				{
					flattenedValueMapAndSet.addEntry(rule);
				}
			}
	}

	/**
	 * Returns null for a component that no rule was indexed under, and before any rule has been
	 * added.
	 */
	public MapAndSet geComponentRule(Component component)
	{
		if(this.componentCache != null && this.componentCache.containsKey(component))
		{
			return this.componentCache.get(component);
		}

		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public TypeDefinition.TYPE getRuleSetType()
	{
		return TypeDefinition.TYPE.RULE_COMPONENT_SET;
	}

	/**
	 * Starts from an empty set; build returns that same instance, so appending after build still
	 * changes it.
	 */
	public static final class Builder
	{
		private final RuleComponentSet ruleSet;

		public Builder(RuleEngineManager ruleEngineManager) throws RuleException
		{
			this.ruleSet = new RuleComponentSet(ruleEngineManager);
		}

		public Builder(RuleEngineManager ruleEngineManager, LogicalOperator logicalOperator) throws RuleException
		{
			this(ruleEngineManager);
			// The operator is set directly because this constructor path never parses an
			// expression.
			this.ruleSet.logicalOperator = logicalOperator;
		}

		public Builder append(Collection<Rule> rules)
		{
			rules.forEach(this::append);

			return this;
		}

		public Builder append(Rule rule)
		{
			this.ruleSet.addRule(rule);

			return this;
		}

		public RuleComponentSet build()
		{
			return this.ruleSet;
		}
	}
}
