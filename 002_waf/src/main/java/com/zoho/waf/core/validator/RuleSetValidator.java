/*
 * Base validator for a rule set. validate resets the result to unmatched, then iterateRules
 * decides the match, then the parsed input is attached on a match, and finally the inherited
 * validate runs the set's true or false actions through validateAction. Rules are checked either
 * through the set's logical expression tree, with short-circuiting, or by walking the rule list
 * under the set's AND/OR operator until a deciding result. The result of each checked rule is
 * added to the collection results.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleSetValidator extends Validator {
	private static final Logger LOGGER = Logger.getLogger(RuleSetValidator.class.getName());
	protected RuleSet ruleSet;
	protected Object input;
	/**
	 * A null value means not yet parsed.
	 */
	private Object parsedObject;

	public RuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet);
		this.ruleSet = ruleSet;
		this.input = input;
	}

	protected void parse() throws ParseException {
		parsedObject = input;
	}

	public Object getParsedObject() throws ParseException {
		// A null input makes parse run on every call, and the call still returns null.
		if (parsedObject == null) {
			parse();
		}
		return parsedObject;
	}

	@Override
	public void validate() throws ValidationException, ParseException {
		// A new result on each call keeps rule results from earlier calls from carrying over.
		result = new ValidationResult(rule, false);
		boolean isMatched = iterateRules();
		// To pass object to action when RuleSet type is chosen
		if (isMatched) {
			// A validated object that a subclass has already set is kept.
			if (result.getValidatedObject() == null) {
				result.setValidatedObject(getParsedObject());
			}
			result.setMatched(true);
		}
		// The result must be final before this runs the actions.
		super.validate();
	}

	@Override
	public void validateAction() throws ValidationException {
		if (rule.getActions() != null) {
			List<Action> actions;
			if (result.isMatched()) {
				actions = rule.getTrueActions();
			} else {
				actions = rule.getFalseActions();
			}

			for (Action action : actions) {
				try {
					// Actions receive the raw input, not the parsed object.
					action.doAction(input, rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}

	protected boolean iterateRules() throws ValidationException, ParseException {
		boolean isMatched = false;
		LogicalExpression expression = ruleSet.getLogicalExpression();
		if (expression != null) {
			// When an expression exists, the rule list is not used at all.
			isMatched = checkExpression(expression);
			if (!isMatched) {
				return false;
			}
		} else {
			List<Rule> rules = ruleSet.getRules();
			// For example, AND over results true, false, true stops at the second rule with false,
			// and OR over false, true stops at the second with true. With no deciding result, the
			// last rule's result is returned, and an empty list gives false.
			for (Rule rule : rules) {
				isMatched = checkRule(rule);
				if (isValidMatch(isMatched)) {
					return isMatched;
				}
			}
		}
		return isMatched;
	}

	protected final boolean checkRule(Rule rule) throws ValidationException, ParseException {
		if (rule != null) {
			return validateRule(rule);
		}
		else if (ruleSet.isLearningModeEnabled()) {
			try {
				ruleSet.update(getParsedObject());
			}
			catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Rule learning failed at rule set \"{0}\" rule iteration. Exception: {1}", new Object[] {ruleSet.getName(), e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED, e);
			}
		}
		return false;
	}

	protected boolean validateRule(Rule rule) throws ValidationException, ParseException {
		// This dispatches through the rule engine manager to the validator for this rule.
		ValidationResult ruleResult = ValueValidator.validate(rule, getParsedObject());
		result.addCollectionRuleResult(ruleResult);
		return ruleResult.isMatched();
	}

	/**
	 * Check whether rule condition is valid match or needs to re-iterate.
	 *
	 * @param isMatched Rule condition validation true or false.
	 * @return Return true if valid result.
	 */
	boolean isValidMatch(boolean isMatched) {
		// If the operator is neither AND nor OR, no result ever decides, so every rule runs.
		if ((LogicalOperator.AND.equals(ruleSet.getLogicalOperator()) && !isMatched) || (LogicalOperator.OR.equals(ruleSet.getLogicalOperator()) && isMatched)) {
			return true;
		}
		return false;
	}

	private boolean checkExpression(LogicalExpression expression) throws ValidationException, ParseException {
		LogicalOperator logicalOperator = expression.getLogicalOperator();
		// A leaf expression holds one condition, which is cast to a value rule.
		if (logicalOperator == null) { // if expression contains single rule
			ValueRule conditionRule = (ValueRule) expression.getCondition();
			Validator validator = conditionRule.getRuleEngineManager().getValidatorInstance(conditionRule, getParsedObject());
			validator.validate();
			result.addCollectionRuleResult(validator.getResult());
			return validator.getResult().isMatched();
		}
		boolean lMatch = checkExpression(expression.getLeftExpr());
		// Short-circuit: AND stops on a false left side and OR stops on a true left side, so the
		// right subtree is never evaluated.
		if ((LogicalOperator.AND.equals(logicalOperator) && !lMatch) || (LogicalOperator.OR.equals(logicalOperator) && lMatch)) {
			return lMatch;
		}
		boolean rMatch = checkExpression(expression.getRightExpr());
		switch (logicalOperator) {
			case AND:
				return lMatch && rMatch;
			case OR:
				return lMatch || rMatch;
			// Operators other than AND and OR count as matched.
			default:
				return true;
		}
	}
}
