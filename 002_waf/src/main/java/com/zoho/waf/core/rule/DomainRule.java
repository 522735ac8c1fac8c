/*
 * Defines the DOMAIN rule, whose checks are boolean rules, one per DOMAIN_PROPERTY constant.
 * initialize requests each one from the rule data, and getData writes back those that exist.
 * Builder starts from an empty rule and sets flags one call at a time.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.DomainDefinition.DOMAIN_PROPERTY;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule on a domain: its TLD, SLD and LLD component rules and its MALICIOUS, INTERNAL and
 * TRUSTED flags.
 */
public class DomainRule extends ValueRule
{
	/**
	 * Takes no rule data; Builder uses it.
	 */
	public DomainRule(RuleEngineManager ruleEngineManager) throws RuleException
	{
		super(ruleEngineManager);
	}

	public DomainRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		for(DOMAIN_PROPERTY property : DOMAIN_PROPERTY.values())
		{
			// Called for every DOMAIN_PROPERTY constant; the returned rule is not kept in this
			// loop.
			getBooleanPropertyRule(property, object);
		}
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.DOMAIN;
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		for(DOMAIN_PROPERTY property : DOMAIN_PROPERTY.values())
		{
			if(getPropertyRule(property) != null)
			{
				// Only properties that have a rule are written; the cast assumes each one is a
				// BooleanRule.
				putBooleanProperty(property, (BooleanRule) getPropertyRule(property), data);
			}
		}
		return data;
	}

	public static final class Builder extends AbstractBuilder<DomainRule, Builder>
	{
		public Builder(RuleEngineManager ruleEngineManager) throws RuleException
		{
			super(new DomainRule(ruleEngineManager));
		}

		public Builder internal(boolean internal) throws RuleException
		{
			getBooleanPropertyRule(DOMAIN_PROPERTY.INTERNAL, internal);
			return self();
		}
	}
}
