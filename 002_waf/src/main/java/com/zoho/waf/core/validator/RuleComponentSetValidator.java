package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleComponentSet;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.error.GeneralException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validator for a rule component set.
 */
public class RuleComponentSetValidator extends RuleSetValidator {
	private static final Logger LOGGER = Logger.getLogger(RuleComponentSetValidator.class.getName());
	/**
	 * Field initializers run after the super constructor, so rule is already assigned here.
	 */
	private RuleComponentSet ruleComponentSet = (RuleComponentSet) rule;
	private TypeDefinition typeDef;

	public RuleComponentSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet, input);
	}

	@Override
	public TypeDefinition getParsedObject() throws ParseException {
		if(input instanceof TypeDefinition) {
			typeDef = ((TypeDefinition) input);
		}
		return typeDef;
	}
	
	@Override
	public boolean iterateRules() throws ValidationException, ParseException {
		TypeDefinition typeDef = getParsedObject();
		// Components are read by index 0 to size-1, so the map keys must be contiguous from 0.
		Map<Integer, Component> components = typeDef.getComponents();
		Map<ValueRule, ValidationResult> activeRules = new HashMap<>();
		for (int i = 0; i < components.size(); i++) {
			Component component = components.get(i);
			Map<ValueRule, ValidationResult> newRules = getRules(component, typeDef);
			// Rules already active are checked against this component before new ones are merged.
			// Rules that start here are therefore never checked twice against the same component.
			if (!activeRules.isEmpty()) {
				validateActiveRules(activeRules, component, typeDef);
			}
			if (newRules != null) {
				// A rule that is already active keeps the result with the component results it
				// has gathered.
				newRules.forEach(activeRules::putIfAbsent);
			}
		}
		// Rules that are not value rules are not indexed by component; each is checked as a whole
		// and runs its own actions.
		boolean isOtherRuleMatched = false;
		for (Rule setRule : ruleComponentSet.getRules()) {
			if (!(setRule instanceof ValueRule) && !setRule.isExpired()) {
				ValidationResult ruleResult = Validator.validate(setRule, typeDef);
				result.addCollectionRuleResult(ruleResult);
				isOtherRuleMatched |= ruleResult.isMatched();
			}
		}
		// No rule survived every component and no other rule matched; the type definition is
		// learned only when learning mode is on.
		if (activeRules.isEmpty() && !isOtherRuleMatched) {
			if (!ruleComponentSet.isLearningModeEnabled()) {
				return false;
			}
			try {
				ruleComponentSet.update(getParsedObject());
			}
			catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Rule learning failed at rule component set \"{0}\" rule iteration. Exception: {1}", new Object[] {ruleComponentSet.getName(), e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED, e);
			}
		}
		
		// Every surviving rule is recorded and its actions run against the parsed type definition.
		for (Map.Entry<ValueRule, ValidationResult> ruleResultEntry : activeRules.entrySet()) {
			ValidationResult ruleResult = ruleResultEntry.getValue();
			result.addCollectionRuleResult(ruleResult);
			validateAction(ruleResultEntry.getKey(), ruleResult);
		}
		return true;
	}

	/**
	 * Validates whether the given component is valid or not using already active rules.
	 *
	 * @param activeRules Rules active for validation till now.
	 * @param component Component to validate with already active rules.
	 * @throws ValidationException Exception during validation.
	 * @throws ParseException      Exception during parsing object.
	 */
	private void validateActiveRules(Map<ValueRule, ValidationResult> activeRules, Component component, TypeDefinition typeDef) throws ValidationException, ParseException {
		Iterator<Map.Entry<ValueRule, ValidationResult>> it = activeRules.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<ValueRule, ValidationResult> entry = it.next();
			// The validator is built for the whole type definition but checks only this component.
			ValueValidator validator = (ValueValidator) entry.getKey().getRuleEngineManager().getValidatorInstance(entry.getKey(), typeDef);
			ValidationResult result = validator.validateComponent(component);
			// A null result keeps the rule active without recording anything. A non-matching
			// result drops the rule for good.
			if (result != null) {
				if (result.isMatched()) {
					activeRules.get(entry.getKey()).addComponentResult(component, result);
				}
				else {
					it.remove();
				}
			}
		}
	}

	/**
	 * Gets list of new rules applicable for the given component.
	 *
	 * @param component Component to get applicable rules.
	 * @throws ValidationException Exception during validation.
	 * @throws ParseException      Exception during parsing object.
	 */
	private Map<ValueRule, ValidationResult> getRules(Component component, TypeDefinition typeDef) throws ValidationException, ParseException {
		Map<ValueRule, ValidationResult> activeRules = new HashMap<>();
		// Component rules hold a value-keyed map for exact matches and a set for rules that need a
		// validator.
		MapAndSet componentRules = ruleComponentSet.geComponentRule(component);
		if (componentRules != null) {
			ParsedObject parsedObject = typeDef.getParsedComponentValue(component);
			// An exact hit activates its rules without running a validator, and records the value
			// as validated on the type definition.
			if (parsedObject.hasValue()) {
				@SuppressWarnings("unchecked")
				Set<ValueRule> rulesList = (Set<ValueRule>) componentRules.getMapEntry(parsedObject.getValue());
				if (rulesList != null && !rulesList.isEmpty()) {
					typeDef.setValidatedComponentValue(component, parsedObject.getValue());
					for (ValueRule rule : rulesList) {
						// Expired rules are skipped and never become active.
						if (rule.isExpired()) {
							continue;
						}
						ValidationResult result = new ValidationResult(rule, true);
						result.addComponentResult(component, new ValidationResult(rule.getComponentRule(component), true));
						activeRules.put(rule, result);
					}
				}
			}
			// Set rules are checked even when the exact lookup already activated rules.
			Set<ValueRule> setRules = componentRules.getSet();
			validateRules(activeRules, setRules, component, typeDef);
		}
		return activeRules;
	}

	/**
	 * Validates component with set of rules.
	 *
	 * @param activeRules    Active rule list.
	 * @param refRules       Set of rules to validate component with.
	 * @param currentCompent Current component to validate.
	 * @throws ValidationException Exception during validation.
	 * @throws ParseException      Exception during parsing object.
	 */
	private static void validateRules(Map<ValueRule, ValidationResult> activeRules, Set<ValueRule> refRules, Component currentCompent, TypeDefinition typeDef) throws ValidationException, ParseException {
		if (refRules != null) {
			for (ValueRule rule : refRules) {
				if (rule.isExpired()) {
					continue;
				}
				ValueValidator validator = (ValueValidator) rule.getRuleEngineManager().getValidatorInstance(rule, typeDef);
				ValidationResult result = validator.validateComponent(currentCompent);
				if (result != null && result.isMatched()) {
					// computeIfAbsent merges into a result the exact lookup already created, so a
					// rule matched both ways keeps one result.
					activeRules.computeIfAbsent(rule, k -> new ValidationResult(rule, true)).addComponentResult(currentCompent, result);
				}
			}
		}
	}
	
	public void validateAction(Rule rule, ValidationResult result) throws ValidationException {
		// Actions run only when the rule defines actions; the true or false list is then chosen by
		// the match.
		if(rule.getActions() != null) {
			List<Action> actions;
			if(result.isMatched()) {
				actions = rule.getTrueActions();
			}
			else {
				actions = rule.getFalseActions();
			}
			for(Action action : actions) {
				try {
					action.doAction(getParsedObject(), rule, result);
				} catch(GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}
}
