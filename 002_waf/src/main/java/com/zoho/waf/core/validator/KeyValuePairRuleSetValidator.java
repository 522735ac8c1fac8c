/*
 * Validates one key-value pair against a key-value rule set. If the set has a logical expression,
 * the general rule-set iteration handles it. Otherwise the pair's key looks up a definite rule,
 * and if there is none the dynamic rules are tried in order until one matches. The input is a
 * key-value definition or a map entry, wrapped lazily on first use. When nothing matches and
 * learning mode is on, the pair is passed to the rule set's update, but the pair still reports no
 * match.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyValuePairRuleSetValidator extends RuleSetValidator {
	private static final Logger LOGGER = Logger.getLogger(KeyValuePairRuleSetValidator.class.getName());
	private KeyValuePairRuleSet keyValuePairRuleSet;
	private KeyValuePairDefinition keyValuePairDef;

	public KeyValuePairRuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet, input);
		// The cast makes the constructor throw ClassCastException for any other kind of RuleSet.
		keyValuePairRuleSet = (KeyValuePairRuleSet) ruleSet;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void parse() throws ParseException {
		if (input instanceof KeyValuePairDefinition) {
			keyValuePairDef = (KeyValuePairDefinition) input;
		} else if (input instanceof Map.Entry) {
			Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) input;
			keyValuePairDef = new KeyValuePair(entry.getKey(), entry.getValue());
		}		
	}

	@Override
	public KeyValuePairDefinition getParsedObject() throws ParseException {
		// Parsing is lazy, and it runs again on each call while the definition is still null.
		if (keyValuePairDef == null) {
			parse();
		}
		return keyValuePairDef;
	}

	@Override
	protected boolean iterateRules() throws ValidationException, ParseException {
		LogicalExpression expression = keyValuePairRuleSet.getLogicalExpression();
		if (expression != null) {
			return super.iterateRules();
		}
		
		Object key = getParsedObject().getKey(), valObject = getParsedObject().getValue();
		KeyValuePairRule keyValuePairDefiniteRule = keyValuePairRuleSet.getRule(key);
		if (keyValuePairDefiniteRule != null) {
			// The key rule is recorded as matched without a check, because the lookup by key
			// already chose this rule.
			ValidationResult keyResult = new ValidationResult(keyValuePairDefiniteRule.getKeyRule(), true);
			ValidationResult keyValuePairResult;
			if (keyValuePairDefiniteRule.getValueRule() != null) {
				ValidationResult valueResult = Validator.validate(keyValuePairDefiniteRule.getValueRule(), valObject);
				// For example, if the key finds a rule but the value rule fails, the pair result
				// is false and both component results are kept.
				keyValuePairResult = new ValidationResult(keyValuePairDefiniteRule, keyResult.isMatched() && valueResult.isMatched());
				keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, keyResult);
				keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE, valueResult);
			} else {
				// Without a value rule, only the key decides the match, so any value is accepted.
				keyValuePairResult = new ValidationResult(keyValuePairDefiniteRule, keyResult.isMatched());
				keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, keyResult);
			}
			getResult().addCollectionRuleResult(keyValuePairResult);
			return keyValuePairResult.isMatched();
		}

		// The first dynamic rule that matches wins, and results of dynamic rules that fail are not
		// recorded.
		for (KeyValuePairRule keyValuePairDynamicrule : keyValuePairRuleSet.getDynamicRules()) {
			ValidationResult keyValuePairResult = Validator.validate(keyValuePairDynamicrule, getParsedObject());
			if (keyValuePairResult.isMatched()) {
				getResult().addCollectionRuleResult(keyValuePairResult);
				return keyValuePairResult.isMatched();
			}
		}

		// Learning changes the rule set only. This call still returns false.
		if (keyValuePairRuleSet.isLearningModeEnabled()) {
			try {
				keyValuePairRuleSet.update(getParsedObject());
			}
			catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Rule learning failed at KeyValuePair policy \"{0}\" rule iteration. Exception: {1}", new Object[] {keyValuePairRuleSet.getName(), e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED, e);
			}
		}
		return false;
	}
}
