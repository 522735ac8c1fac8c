/*
 * Builds the parts of the rule engine. getRuleInstance turns rule data into a rule class,
 * getRuleWithLearning builds a rule from an observed value and lets it learn, getActionInstance
 * and getParserInstance build actions and parsers, and getValidatorInstance picks a validator by
 * the rule's class and type. Rule constructors call getRuleInstance again for their child data, so
 * a whole rule tree is built recursively through one manager. getRegex and getList return null
 * here, and a subclass can override them to supply named patterns and lists that ValueRule looks
 * up before it falls back to the literal text.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.parser.CsvParser;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.rule.action.CaptchaAction;
import com.zoho.waf.core.rule.action.EventAction;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.core.validator.ArrayValidator;
import com.zoho.waf.core.validator.BlobValidator;
import com.zoho.waf.core.validator.BooleanValidator;
import com.zoho.waf.core.validator.CSVValidator;
import com.zoho.waf.core.validator.CollectionInputValidator;
import com.zoho.waf.core.validator.IPValidator;
import com.zoho.waf.core.validator.IndexValuePairRuleSetValidator;
import com.zoho.waf.core.validator.JSONArrayValidator;
import com.zoho.waf.core.validator.JSONObjectValidator;
import com.zoho.waf.core.validator.KeyValuePairRuleSetValidator;
import com.zoho.waf.core.validator.MapValidator;
import com.zoho.waf.core.validator.NumericValidator;
import com.zoho.waf.core.validator.RuleComponentSetValidator;
import com.zoho.waf.core.validator.RuleSetValidator;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Makes the rules, actions, parsers and validators of the rule engine. A rule's data picks its
 * class by TYPE: a rule set name (RULE_SET, RULE_COMPONENT_SET, KEY_VALUE_PAIR_SET,
 * INDEX_VALUE_PAIR_SET) or the type of the value it checks (HTTP_REQUEST, IP, INT, ...), with or
 * without a "_RULE" suffix; no TYPE is a plain value rule.
 */
public abstract class RuleEngineManager
{
	/**
	 * Used only to report a failed learning.
	 */
	private static final Logger LOGGER = Logger.getLogger(RuleEngineManager.class.getName());

	/**
	 * A root rule: it has no parent.
	 */
	public Rule getRuleInstance(DataFormat data) throws RuleException
	{
		return getRuleInstance(null, data);
	}

	public Rule getRuleInstance(Rule parent, DataFormat data) throws RuleException
	{
		String typeName = StringUtil.toUpperCase(data.getString(ValueRule.TYPE_KEY));
		// A missing TYPE gives a plain ValueRule, which reads the same missing TYPE as STRING.
		if(typeName == null)
		{
			return new ValueRule(this, parent, data);
		}
		// The suffix is optional: "IP_RULE" becomes "IP", and "KEY_VALUE_PAIR_SET_RULE" becomes
		// "KEY_VALUE_PAIR_SET".
		if(typeName.endsWith("_RULE"))
		{
			typeName = typeName.substring(0, typeName.length() - "_RULE".length());
		}
		// The underscored name is matched here. toType compares against the constant RULESET and
		// each type's getName, and an unmatched name becomes STRING, which gives a plain
		// ValueRule.
		if("RULE_SET".equals(typeName))
		{
			return new RuleSet(this, parent, data);
		}
		// toType ignores case, and an unknown name becomes STRING, which falls to the default
		// branch.
		switch(ValueRule.toType(typeName))
		{
			case RULESET:
				return new RuleSet(this, parent, data);
			case RULE_COMPONENT_SET:
				return new RuleComponentSet(this, parent, data);
			case KEY_VALUE_PAIR_SET:
				return new KeyValuePairRuleSet(this, parent, data);
			case INDEX_VALUE_PAIR_SET:
				return new IndexValuePairRuleSet(this, parent, data);
			case KEY_VALUE_PAIR:
				return new KeyValuePairRule(this, parent, data);
			case INDEX_VALUE_PAIR:
				return new IndexValuePairRule(this, parent, data);
			case HTTP_REQUEST:
				return new HttpRequestRule(this, parent, data);
			case HTTP_RESPONSE:
				return new HttpResponseRule(this, parent, data);
			case IP:
				return new IPRule(this, parent, data);
			case DOMAIN:
				return new DomainRule(this, parent, data);
			case BOOLEAN:
				return new BooleanRule(this, parent, data);
			case BLOB:
				return new BlobRule(this, parent, data);
			case UPLOADED_FILE:
				return new UploadFileRule(this, parent, data);
			// Both array kinds share one rule class. The validator tells them apart later by the
			// rule's associated type.
			case ARRAY:
			case JSONARRAY:
				return new ArrayRule(this, parent, data);
			// MapCollectionRule reports JSONOBJECT or MAP, so getValidatorInstance can pick
			// JSONObjectValidator or MapValidator.
			case MAP:
			case JSONOBJECT:
				return new MapCollectionRule(this, parent, data);
			case CSV:
				return new CSVRule(this, parent, data);
			case COLLECTION:
				return new CollectionInputRule(this, parent, data);
			default:
				return new ValueRule(this, parent, data);
		}
	}

	/**
	 * A rule learned from a value (see getRuleWithLearning(Rule, String, Object)). A failure is
	 * logged and gives no rule.
	 */
	public Rule getRuleWithLearning(Rule parent, Object value)
	{
		try
		{
			// A null name: the learned rule is not named.
			return getRuleWithLearning(parent, null, value);
		}
		catch(RuleException e)
		{
			// The failure gives null rather than an exception, so callers get no rule for this
			// value.
			LOGGER.log(Level.SEVERE, "Rule learning failed for the value {0}", value);
			return null;
		}
	}

	/**
	 * A rule learned from a value of the type TypeDiscovery finds: a string gives an exact rule, a
	 * typed value a rule on its learnable components.
	 */
	public Rule getRuleWithLearning(Rule parent, String name, Object value) throws RuleException
	{
		ValueRule rule;
		// Only request and IP values get typed rules here. Every other discovered type, strings
		// included, gets a plain ValueRule, whose constructor turns a string into an EQUAL_TO
		// rule.
		switch(TypeDiscovery.objectToType(value))
		{
			case HTTP_REQUEST:
				rule = new HttpRequestRule(this, parent, name, value);
				break;
			case IP:
				rule = new IPRule(this, parent, name, value);
				break;
			default:
				rule = new ValueRule(this, parent, name, value);
				break;
		}
		// create runs after construction. When the reference is a TypeDefinition, it learns a
		// child rule for each learnable component with a value, calling back into
		// getRuleWithLearning. For a string it does nothing.
		rule.create();
		return rule;
	}

	public Parser getParserInstance(TYPE type, String input)
	{
		// CSV input gets a CsvParser. Every other type gets a parser that builds an IP from the
		// input.
		switch(type)
		{
			case CSV:
				return new CsvParser(input);
			default:
				return () -> new IP(input);
		}
	}

	/**
	 * The action its data's TYPE names; an unknown or missing TYPE fails the rule.
	 */
	public Action getActionInstance(DataFormat actionData) throws RuleException
	{
		// The type is compared upper-cased, so "block" matches BLOCK. A missing TYPE matches no
		// branch.
		String type = StringUtil.toUpperCase(actionData.getString("TYPE"));
		if(Action.ACTION_TYPE.ALLOW.name().equals(type))
		{
			return new AllowAction(actionData);
		}
		if(Action.ACTION_TYPE.BLOCK.name().equals(type))
		{
			return new BlockAction(actionData);
		}
		if(Action.ACTION_TYPE.CAPTCHA.name().equals(type))
		{
			return new CaptchaAction(actionData);
		}
		if(Action.ACTION_TYPE.EVENT.name().equals(type))
		{
			return new EventAction(actionData);
		}
		// An unknown or missing action type stops the rule being built.
		throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED);
	}

	/**
	 * A named regular expression, or null: the base engine has none.
	 */
	public Pattern getRegex(String key)
	{
		// With null, ValueRule compiles the reference text itself as the pattern.
		return null;
	}

	/**
	 * A named list of values, or null: the base engine has none.
	 */
	public List<String> getList(String key)
	{
		// With null, ValueRule splits the reference text at commas, lower-cased when the rule
		// ignores case.
		return null;
	}

	public Validator getValidatorInstance(Rule rule, Object input) throws ValidationException
	{
		// The checks go in order: RuleSet, then CollectionInputRule, then ValueRule. The first
		// match decides the validator.
		if(rule instanceof RuleSet)
		{
			RuleSet ruleSet = (RuleSet) rule;
			// RULESET and any other set type use the generic RuleSetValidator.
			switch(ruleSet.getRuleSetType())
			{
				case RULE_COMPONENT_SET:
					return new RuleComponentSetValidator(ruleSet, input);
				case KEY_VALUE_PAIR_SET:
					return new KeyValuePairRuleSetValidator(ruleSet, input);
				case INDEX_VALUE_PAIR_SET:
					return new IndexValuePairRuleSetValidator(ruleSet, input);
				default:
					return new RuleSetValidator(ruleSet, input);
			}
		}
		if(rule instanceof CollectionInputRule)
		{
			CollectionInputRule collectionRule = (CollectionInputRule) rule;
			// ARRAY and JSONARRAY share ArrayRule, and MAP and JSONOBJECT share MapCollectionRule.
			// Only the associated type separates them here.
			switch(collectionRule.getAssociatedType())
			{
				case ARRAY:
					return new ArrayValidator(collectionRule, input);
				case JSONARRAY:
					return new JSONArrayValidator(collectionRule, input);
				case MAP:
					return new MapValidator(collectionRule, input);
				case JSONOBJECT:
					return new JSONObjectValidator(collectionRule, input);
				case CSV:
					return new CSVValidator(collectionRule, input);
				default:
					return new CollectionInputValidator(collectionRule, input);
			}
		}
		if(rule instanceof ValueRule)
		{
			ValueRule valueRule = (ValueRule) rule;
			// All numeric types share one validator. STRING, the default type, and every type not
			// listed get ValueValidator.
			switch(valueRule.getAssociatedType())
			{
				case BOOLEAN:
					return new BooleanValidator(valueRule, input);
				case SHORT:
				case INT:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case BIGINT:
					return new NumericValidator(valueRule, input);
				case IP:
					return new IPValidator(valueRule, input);
				case BLOB:
					return new BlobValidator(valueRule, input);
				default:
					return new ValueValidator(valueRule, input);
			}
		}
		// Reached only by a rule of none of the three rule classes.
		throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATOR_NOT_FOUND);
	}
}
