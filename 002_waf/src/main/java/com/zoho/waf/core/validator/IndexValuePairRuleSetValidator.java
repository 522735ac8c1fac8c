/*
 * Checks an index/value pair against an index-keyed rule set. Input is turned into an
 * IndexValuePairDefinition on first use of getParsedObject and cached. With a logical expression
 * the parent's rule iteration runs; otherwise only the rule stored for the pair's index is
 * checked, and a missing rule means no match. validateRule runs the value through the rule's value
 * rule and records that outcome in the collection results.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.IndexValuePairRule;
import com.zoho.waf.core.rule.IndexValuePairRuleSet;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;

public class IndexValuePairRuleSetValidator extends RuleSetValidator {

    private IndexValuePairRuleSet indexValuePairRuleSet;
    private IndexValuePairDefinition indexValuePairDef;

    public IndexValuePairRuleSetValidator(RuleSet ruleSet, Object input) {
        super(ruleSet, input);
        indexValuePairRuleSet = (IndexValuePairRuleSet) ruleSet;
    }

    @Override
    protected void parse() throws ParseException {
        if (input instanceof IndexValuePairDefinition) {
            indexValuePairDef = (IndexValuePairDefinition) input;
        } else if (input instanceof Map.Entry) {
            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) input;
            indexValuePairDef = new IndexValuePair((Integer) entry.getKey(), entry.getValue());
        }
    }

    @Override
    public IndexValuePairDefinition getParsedObject() throws ParseException {
        // Parsing runs once; later calls return the cached pair.
        if (indexValuePairDef == null) {
            parse();
        }
        return indexValuePairDef;
    }

    @Override
    protected boolean iterateRules() throws ValidationException, ParseException {
        LogicalExpression expression = indexValuePairRuleSet.getLogicalExpression();
        if (expression != null) {
            return super.iterateRules();
        }
        // For example, a pair at index 2 is checked only against the rule registered for 2.
        Integer index = getParsedObject().getIndex();
        IndexValuePairRule indexValueRule = indexValuePairRuleSet.getRule(index);

        // An index with no registered rule counts as a failed match.
        if (indexValueRule == null) {
            return false;
        }
        if (!checkRule(indexValueRule)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean validateRule(Rule rule) throws ValidationException, ParseException {
        IndexValuePairRule indexValueRule = (IndexValuePairRule) rule;
        // This reads the field directly, so the pair must already be parsed; a rule without a
        // value rule accepts any value.
        if (indexValueRule.getValueRule() != null) {
            ValidationResult result = Validator.validate(indexValueRule.getValueRule(), indexValuePairDef.getValue());

            // The entry recorded for this rule carries the value's own outcome.
            ValidationResult arrayResult = new ValidationResult(indexValueRule, result.isMatched());
            getResult().addCollectionRuleResult(arrayResult);
            return result.isMatched();
        } else {
            return true;
        }
    }
}
