package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of checking one input against one rule, with the results of the sub-rules it ran
 * (per component, per property, per custom component key, and per rule of a collection), kept in
 * the order they were checked.
 */
public class ValidationResult
{
	private final Rule rule;
	private boolean matched;
	private Object validatedObject;

	private List<ValidationResult> collectionRuleResults;
	private Map<Component, ValidationResult> componentResults;
	private Map<Property, ValidationResult> propertyResults;
	private Map<String, ValidationResult> customComponentResults;

	public ValidationResult(Rule rule, boolean matched)
	{
		this.rule = rule;
		this.matched = matched;
	}

	public ValidationResult(Validator validator, boolean matched)
	{
		this(validator.getRule(), matched);
	}

	public boolean isMatched()
	{
		return matched;
	}

	public void setMatched(boolean matched)
	{
		this.matched = matched;
	}

	public Object getValidatedObject()
	{
		return validatedObject;
	}

	public void setValidatedObject(Object validatedObject)
	{
		this.validatedObject = validatedObject;
	}

	public void addCollectionRuleResult(ValidationResult result)
	{
		if (collectionRuleResults == null)
		{
			collectionRuleResults = new ArrayList<>();
		}
		collectionRuleResults.add(result);
	}

	/**
	 * A later result for the same component replaces the earlier one.
	 */
	public void addComponentResult(Component component, ValidationResult result)
	{
		if (componentResults == null)
		{
			componentResults = new LinkedHashMap<>();
		}
		componentResults.put(component, result);
	}

	public void addPropertyResult(Property property, ValidationResult result)
	{
		if (propertyResults == null)
		{
			propertyResults = new LinkedHashMap<>();
		}
		propertyResults.put(property, result);
	}

	public void addCustomComponentResult(String key, ValidationResult result)
	{
		if (customComponentResults == null)
		{
			customComponentResults = new LinkedHashMap<>();
		}
		customComponentResults.put(key, result);
	}

	/**
	 * Never null; empty when no component was checked.
	 */
	public Map<Component, ValidationResult> getComponentResults()
	{
		return componentResults != null ? componentResults : Collections.emptyMap();
	}

	/**
	 * For log lines: the rule's name, the outcome and the nested results that were recorded.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{rule=").append(rule != null ? rule.getName() : null).append(", matched=").append(matched);
		if (componentResults != null)
		{
			builder.append(", components=").append(componentResults);
		}
		if (propertyResults != null)
		{
			builder.append(", properties=").append(propertyResults);
		}
		if (customComponentResults != null)
		{
			builder.append(", customComponents=").append(customComponentResults);
		}
		if (collectionRuleResults != null)
		{
			builder.append(", rules=").append(collectionRuleResults);
		}
		return builder.append('}').toString();
	}
}
