/*
 * Checks one input against a ValueRule and records the outcome in a ValidationResult. The input is
 * parsed lazily into a StringDefinition, with a raw String wrapped as a Value. It then goes
 * through a length check, then either the rule's logical expression or its property and component
 * sub-rules, and finally the operator comparison in compare. Component sub-rules run through
 * validators taken from the rule engine manager, and matched component values are written back
 * into the input definition. In learning mode, missing sub-rules are learned from the input, and a
 * failed match updates the rule and is reported as matched.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.Value;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.wrapper.TimedPatternMatcherFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ValueValidator extends Validator
{
	private static final Logger LOGGER = Logger.getLogger(ValueValidator.class.getName());
	
	/**
	 * Same object as the parent's rule, kept with its ValueRule type so length limits, ignore-case
	 * and reference format can be read without casts.
	 */
	protected ValueRule valueRule;
	
	/**
	 * Raw value to check; only a StringDefinition or a String yields a parsed object, and any
	 * other type leaves it null.
	 */
	protected Object input;
	
	private StringDefinition value;// TODO : Instead of having a separate instance, can we modify the input itself ? Coz, it can be used in later validators
	
	public ValueValidator(ValueRule rule, Object input)
	{
		super(rule);
		valueRule = rule;//Note: also done in parent. Since parent accepts Rule, need to set the reference again in the child
		this.input = input;
	}
	
	@Override
	public ValueRule getRule()
	{
		return ((ValueRule) super.getRule());
	}
	
	public Object getInput()
	{
		return input;
	}
	
	/**
	 * For any other input type, value stays null, so getParsedObject returns null and compare
	 * treats the input as absent.
	 */
	protected void parse() throws ParseException
	{
		if(input instanceof StringDefinition)
		{
			this.value = (StringDefinition) input;
		}
		else if(input instanceof String)
		{
			this.value = new Value((String)input);
		}
	}
	
	/**
	 * Parses on first use; when parsing yields null, every later call parses again.
	 */
	public Object getParsedObject() throws ParseException
	{
		if(value == null)
		{
			parse();
		}
		return value;
	}

	@Override
	public void validate() throws ValidationException,ParseException
	{
		boolean isMatched= validateInput();
		
		// In learning mode a miss is not reported: the rule is updated with the parsed input, when
		// there is one, and the result is forced to matched before the parent's validate runs.
		if(rule.isLearningModeEnabled())
		{
			if(!isMatched)
			{
				if(getParsedObject()!= null)
				{
					valueRule.update(getParsedObject());
				}
			
				result.setMatched(true);
				result.setValidatedObject(getParsedObject());
			}
		}
		
		super.validate();
	}

	public boolean validateInput() throws ValidationException,ParseException
	{
		// A fresh result for each call, so sub-results from an earlier run are not carried over;
		// every early return below leaves it unmatched.
		result = new ValidationResult(this, false);
		
		boolean isMatched= validateInputSize();
		if(!isMatched)
		{
			return false;
		}
		
		/**
		 * Check if logical expression is available. If yes, it considers only logical expression and ignores other values
		 * If logical expressions are not present then it validates all the components
		 */
		LogicalExpression expression= rule.getLogicalExpression();
		if(expression!=null)
		{
			isMatched= checkExpression(expression);
			if(!isMatched)
			{
				return false;
			}
		}
		else
		{
			isMatched=validateProperties();
			if(!isMatched)
			{
				return false;
			}
			
			isMatched= validateComponents();
			if(!isMatched)
			{
				return false;
			}
		}
		
		// compare runs after the structural checks on both paths, so the rule's own operator must
		// also hold for a match.
		isMatched= compare();
		if(isMatched)
		{
			if(result.getValidatedObject()==null)
			{ 
				result.setValidatedObject(getParsedObject());
			}
			result.setMatched(true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a String value inside a StringDefinition is length-checked; other parsed objects pass.
	 * A minimum of -1 means no lower bound, while the maximum is compared whenever the minimum
	 * passes; e.g. with minimum 3 and maximum 10, "ab" fails on the minimum and an 11-character
	 * value fails on the maximum.
	 */
	private boolean validateInputSize() throws ValidationException,ParseException 
	{
		if(!(getParsedObject() instanceof StringDefinition))
		{
			return true;
		}
		
		StringDefinition stringDef = (StringDefinition) getParsedObject();
		Object inputValue = stringDef.getValue();
		
		if(inputValue instanceof String)
		{ 
			String inputValueAsString = (String)inputValue;
		
			if(valueRule.getMinLength()!=-1 && inputValueAsString.length() < valueRule.getMinLength())
			{ 
				return false;
			}
			else if(inputValueAsString.length() > valueRule.getMaxLength())
			{
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Properties are combined as AND whatever the rule's logical operator: the first unmatched
	 * property result ends the check with false. A null result from validate is neither recorded
	 * nor counted.
	 */
	private boolean validateProperties() throws ValidationException,ParseException
	{
		if(!(getParsedObject() instanceof TypeDefinition))
		{
			return true;
		}
		TypeDefinition input = (TypeDefinition)getParsedObject();

		Map<String, Property> propertyMap = input.getProperties();
		
		if( propertyMap == null ) 
		{ //TypeDefinition doesn't have properties to check in rules
			return true;
		}
		for(Property property :  propertyMap.values())
		{
			Rule propertyRule = this.rule.getPropertyRule( property );
			
			if(propertyRule!= null)
			{
				ValidationResult r = validate(propertyRule, input.getProperty( property ));
				if(r!= null)
				{
					result.addPropertyResult(property, r);
				
					if(!r.isMatched())
					{
						return false;
					}
				}
			}
			else
			{
				// With no rule for this property, learning mode derives one from the property
				// value and stores it on the rule; the property is not validated on this pass.
				if(rule.isLearningModeEnabled())
				{
					Object propertyObject= input.getProperty(property);
					if(propertyObject!= null)
					{
						propertyRule = rule.getRuleEngineManager().getRuleWithLearning(rule,propertyObject);
					
						rule.setPropertyRule(property, (ValueRule) propertyRule);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns true for inputs that are not a TypeDefinition, which also skips their custom
	 * components.
	 */
	protected boolean validateComponents() throws ValidationException,ParseException
	{
		boolean isMatched = true;
		if(!(getParsedObject() instanceof TypeDefinition))
		{
			return true;
		}
		TypeDefinition input = (TypeDefinition)getParsedObject();

		Map<Integer, Component> componentMap = input.getComponents();
		
		if(componentMap != null)//TypeDefinition doesn't have components check in rules
		{
			for(Component component :   componentMap.values())
			{
				ValidationResult r= validateComponent(input,component);
				if(r!= null)
				{
					result.addComponentResult(component, r);
					// isMatched holds the latest component result, not a running combination. The
					// loop only continues while the outcome is open, so after it ends isMatched is
					// true under AND, and false under OR once any component had a rule.
					isMatched = r.isMatched();
					
				    // Stops at the first deciding result: a miss under AND or a hit under OR.
				    if(isValidMatch(isMatched))
					{
						return isMatched;
					}
				}
			}
		}
		
		// Custom components, when there are any, are checked only while the outcome is still open:
		// AND with every component matched so far, or OR with none matched yet.
		if(getRule().getCustomComponentsRule() != null && ((LogicalOperator.AND.equals(rule.getLogicalOperator()) && isMatched) || (LogicalOperator.OR.equals(rule.getLogicalOperator()) && !isMatched)))
		{
			// Example: under OR with two component rules that both miss, isMatched is false, so
			// the custom components decide. If no component had a rule, isMatched stays true and
			// under OR they are skipped.
			isMatched = validateCustomComponents();
		}
	
		return isMatched;
	}

	
	/**
	 * Each rule in the custom-components RuleSet is cast to KeyValuePairRule. The value for its
	 * key is read from the raw input, cast to StringDefinition, and checked with the pair's value
	 * rule. Null results are skipped, and the same short-circuit as for components applies.
	 */
	protected boolean validateCustomComponents() throws ValidationException, ParseException
	{
		boolean isMatched= true;
		if(getRule().getCustomComponentsRule()!= null)
		{
			RuleSet policy=  getRule().getCustomComponentsRule();
			
			if(policy!=null)// custom component rules
			{
				StringDefinition inputDef= (StringDefinition) input;

				for(Rule rule: policy.getRules())
				{
					KeyValuePairRule pairRule= (KeyValuePairRule)rule;

					String key=  pairRule.getKey();
					Object value= inputDef.getCustomComponent( key );

					ValidationResult r= Validator.validate(pairRule.getValueRule(), value);

					if(r==null)
						continue;

					result.addCustomComponentResult(key, r);
					
					isMatched = r.isMatched();
					
					if(isValidMatch(isMatched))
					{
						return isMatched;
					}
				}
			}
		}
		return isMatched;
	}

	/**
	 * True when one result already decides the outcome: false under AND, true under OR. With any
	 * other operator, or none, it returns false, so the loops never stop early.
	 */
	boolean isValidMatch(boolean isMatched)
	{
		return (LogicalOperator.AND.equals(rule.getLogicalOperator()) && !isMatched) || (LogicalOperator.OR.equals(rule.getLogicalOperator()) && isMatched);
	}
	
	/**
	 * Returns null if there is no rule for the component else returns result after validating the component 
	 */
	public final ValidationResult validateComponent(Component component) throws ValidationException,ParseException
	{
		// Inputs that are not a TypeDefinition have no components and also give null.
		if(!(getParsedObject() instanceof TypeDefinition))
		{
			return null;
		}
		TypeDefinition inputDef= (TypeDefinition) getParsedObject();

		return validateComponent(inputDef, component);
	}
	
	/**
	 * Returns null if there is no rule for the component else returns result after validating the component 
	 */
	private ValidationResult validateComponent(TypeDefinition inputDef, Component component) throws ValidationException,ParseException
	{
		Rule componentRule= getRule().getComponentRule(component);// rule for component
		
		if(componentRule!= null)
			return validateComponent(inputDef,component,componentRule);
		else if (rule.isLearningModeEnabled() &&  component.isAllowedForLearn())
		{
			// In learning mode, a component without a rule gets one learned from its parsed value
			// when that value is present. The method still returns null, so the component is only
			// checked from the next validation on.
			ParsedObject parsedObject= inputDef.getParsedComponentValue(component);
			if(parsedObject.hasValue())
			{
				componentRule= rule.getRuleEngineManager().getRuleWithLearning(rule,parsedObject.getValue());
				getRule().setComponentRule(component, componentRule);
			}
		}
		
		return null;
	}

	/**
	 * Delegates to whatever validator the rule engine manager picks for the component rule and
	 * value. On a match, a ValueValidator's parsed object is merged into the component's parsed
	 * value and stored back, and the validated object is recorded, so later checks and actions see
	 * the refined value. It never returns null, which checkExpression relies on.
	 */
	private ValidationResult validateComponent(TypeDefinition inputDef, Component component,Rule componentRule) throws ValidationException,ParseException
	{
		ParsedObject parsedObject= inputDef.getParsedComponentValue(component);// input value for the component
		
		Validator validator = componentRule.getRuleEngineManager().getValidatorInstance(componentRule, parsedObject.getValue());
		
		validator.validate();
		
		ValidationResult result= validator.getResult();
		
		if(result.isMatched())
		{
			if(validator instanceof ValueValidator)
			{ 
				ValueValidator valueValidator=(ValueValidator)validator;
				if(valueValidator.getParsedObject()!= null)
				{
					parsedObject.merge(valueValidator.getParsedObject());
				}
				inputDef.setParsedComponentValue(component,parsedObject);
			}

			inputDef.setValidatedComponentValue(component,result.getValidatedObject());
			
	 	}
		return validator.getResult();
	}
	
	
	/**
	 * A leaf (no operator) is a ValueRule condition tied to a component or to a property of the
	 * rule; the component is tried first, and the result is recorded. A leaf tied to neither, or
	 * an input that is not a TypeDefinition, counts as matched.
	 */
	private boolean checkExpression(LogicalExpression expression) throws ValidationException,ParseException{
		LogicalOperator logicalOperator = expression.getLogicalOperator();
		
		if(logicalOperator == null){
			ValueRule conditionRule = (ValueRule) expression.getCondition();
			Component component = this.getRule().getComponentByRule( conditionRule );
						
			Property property= null;// property corresponding to the attribute of input
			
			if(component!= null)
			{
 				if(!(getParsedObject() instanceof TypeDefinition))
				{
					return true;
				}
				ValidationResult r= validateComponent((TypeDefinition) getParsedObject(),component, conditionRule);
				result.addComponentResult(component, r);
				
				return r.isMatched();
			}
			else if((property= this.getRule().getPropertyByRule( conditionRule ))!= null)
			{
				// retrieves the corresponding attribute of input
				if(!(getParsedObject() instanceof TypeDefinition))
				{
					return true;
				}
				TypeDefinition inputDef = (TypeDefinition) getParsedObject();

				ValidationResult r= validate(conditionRule, inputDef.getProperty( property ));
				result.addPropertyResult( property, r );
				
				return r.isMatched();
			}
			
		}
		else if(logicalOperator != null){
			// Short-circuits like && and ||: the right side is not evaluated or recorded when the
			// left already decides. E.g. for A OR B with A matched, only A's result appears.
			boolean lMatch= checkExpression(expression.getLeftExpr());
			if((LogicalOperator.AND.equals(logicalOperator) && !lMatch) || (LogicalOperator.OR.equals(logicalOperator) && lMatch)){
				return lMatch;
			}
			
			boolean rMatch= checkExpression(expression.getRightExpr());
		
			switch(logicalOperator){
				case AND:
					return lMatch && rMatch;
				case OR:
					return lMatch || rMatch;	
			}
		}
		// Reached by leaves tied to no component or property, and by operators other than AND and
		// OR.
		return true;
	}
	/**
	 * Reads result from an earlier validateInput: true actions run after a match, false actions
	 * otherwise, in list order. The first GeneralException stops the remaining actions and is
	 * rethrown wrapped as ERROR_VALIDATION_ACTION.
	 */
	@Override
	public void validateAction() throws ValidationException
	{
		if(rule.getActions()!= null)
		{
			
		  List<Action> actions;
			if(result.isMatched())
			{
				 actions = rule.getTrueActions();
			}
			else
			{
				actions = rule.getFalseActions();
			}
			
			for(Action action : actions)
			{
				
				try
				{
					action.doAction(getParsedObject(),rule, result);
				}
				catch(GeneralException e)
				{
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}

	/**
	 * A null parsed object matches only under NOT_HAS, and a present one fails NOT_HAS. With no
	 * operator, or one not handled below, the input matches.
	 */
	protected boolean compare() throws ValidationException, ParseException
	{   
		StringDefinition stringDef = (StringDefinition) getParsedObject();
		if(stringDef==null)
		{
			if(OPERATOR.NOT_HAS == rule.getOperator())
			{
				return true;
			}
			return false;
		}
		
		if(OPERATOR.NOT_HAS ==rule.getOperator())
		{
			return false;
		}
		
		boolean isMatched = true;
		
		if(rule.getOperator()!= null)
		{
			Object inputValue = stringDef.getValue();
			Object reference = rule.getReference();
			boolean isIgnoreCase = valueRule.isIgnoreCase();
	
			// Stays null for non-String references, such as the Pattern used by the regex
			// operators or the List used by IN.
			String refAsString = null;
			
			if(reference instanceof String)
			{
				refAsString = (String) reference;
			}
	
			switch (rule.getOperator()) 
			{
			
				case EQUAL_TO:
					
					if(isIgnoreCase)
					{
						isMatched = inputValue.toString().equalsIgnoreCase(refAsString);
					}
					else
					{
						// Without ignore-case the reference object itself is compared with equals,
						// so the types must agree; a String input never equals a non-String
						// reference.
						isMatched = inputValue.equals(reference);
					}
			
					break;
			
				case NOT_EQUAL:
					
					if(isIgnoreCase)
					{
						isMatched = !(inputValue.toString().equalsIgnoreCase(refAsString));
					}
					else
					{
						isMatched = !inputValue.equals(reference);
					}
					break;
	
				case CONTAINS:
					
					// Only String values are searched; other value types leave isMatched true.
					// Ignore-case lower-cases the input but not the reference; e.g. input "AbC"
					// with reference "bc" matches because "abc" contains "bc".
					if( inputValue instanceof String)
					{ 
						String inputAsString = inputValue.toString();
						if(isIgnoreCase)
						{
							inputAsString = inputAsString.toLowerCase();
						}
	
						isMatched = inputAsString.contains(refAsString);
					}
					
					break;
					
				case NOT_CONTAINS:
					
					// The negation of CONTAINS, with the same ignore-case rule.
					if( inputValue instanceof String)
					{
						String inputText = isIgnoreCase ? inputValue.toString().toLowerCase() : inputValue.toString();
						isMatched = !inputText.contains(refAsString);
					}
					
					break;
					
				case REGEX_MATCH:
					// REGEX_MATCH needs the whole value to match the Pattern, while REGEX_FIND
					// accepts any substring. Any exception from matching is logged at FINE and
					// counted as no match.
					Pattern matchPattern = (Pattern) reference;
					
					try
					{
						isMatched = TimedPatternMatcherFactory.matcher(matchPattern,inputValue.toString()).matches();
					}
					catch(Exception e)
					{
						LOGGER.log(Level.FINE,"Exception : {0}",e.getMessage());
						isMatched = false;
					}
	
					break;
					
				case REGEX_FIND:
					Pattern findPattern = (Pattern) reference;
					
					try
					{
						isMatched = TimedPatternMatcherFactory.matcher(findPattern,inputValue.toString()).find();
					}
					catch(Exception e)
					{
						LOGGER.log(Level.FINE,"Exception : {0}",e.getMessage());
						isMatched = false;
					}
	
					break;
					
				case RANGE:
					// Every range must contain the value from getInputForRangeCheck, and one miss
					// fails. An empty list of ranges leaves isMatched true.
					for(Range range : ((ValueRule)this.rule).getRanges())
					{
						if(!range.contains(getInputForRangeCheck()))
						{
							isMatched = false;
							break;
						}
					}
					break;
					
				case IS_EMPTY:
					isMatched = inputValue.toString().isEmpty();
					break;
					
				case HAS:
				// HAS and IS_VALID both mean a non-empty string form here.
				case IS_VALID:
					isMatched = !(inputValue.toString().isEmpty());
					break;
					
				case STARTS_WITH:
					// Compares the first refAsString.length() characters. A reference longer than
					// the input gives false, because regionMatches rejects a region past the end.
					isMatched = inputValue.toString().regionMatches(isIgnoreCase, 0, refAsString, 0, refAsString.length());
					break;
					
				case ENDS_WITH : 
					
					if( inputValue instanceof String )
					{
						String inputAsString = inputValue.toString();
						// The offset is the input length minus the reference length; e.g.
						// "file.txt" (8) and ".txt" (4) compare from offset 4. A longer reference
						// makes the offset negative, which regionMatches treats as no match.
						isMatched = inputAsString.regionMatches(isIgnoreCase, inputAsString.length() - refAsString.length(), refAsString, 0, refAsString.length());
					}
					
					break;
					
				case IN:
					
					String inputAsString = inputValue.toString();
					if(isIgnoreCase)
					{
						inputAsString = inputAsString.toLowerCase();
					}
					// Only a LIST reference format is checked. The input is lower-cased under
					// ignore-case, but list entries are compared as stored; other formats leave
					// isMatched true.
					if(valueRule.getFormat() == StringDefinition.STRING_REFERENCE_FORMAT.LIST)
					{
						isMatched = ((List<?>) reference).contains(inputAsString); 
					}
					//TODO : case for Pattern and range
					
					break;
					
				case NOT_IN:
					
					// The negation of IN, for a LIST reference.
					if(valueRule.getFormat() == StringDefinition.STRING_REFERENCE_FORMAT.LIST)
					{
						isMatched = !((List<?>) reference).contains(isIgnoreCase ? inputValue.toString().toLowerCase() : inputValue.toString());
					}
					
					break;
					
				default:
					
					break;
			}
			
			if(!isMatched)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Note: Override this method to customize the check on input for range functionality
	 */
	protected Comparable getInputForRangeCheck() throws ValidationException, ParseException
	{
		// Casts the parsed object itself, so by default the StringDefinition must be Comparable
		// for RANGE. Subclasses can return a derived value instead.
		return (Comparable) getParsedObject();
	}
}
