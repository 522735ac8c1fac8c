/*
 * Converts the input to a number of the rule's associated type and checks it against the rule's
 * reference using a comparison operator. Number and Numeric inputs are used as they are, and any
 * other input is parsed from its string form according to the type. The inherited compare runs
 * first, and only when it passes is the operator applied, with both sides compared as doubles.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Numeric;
import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.log.Log;

import java.util.logging.Logger;

public class NumericValidator extends ValueValidator {
	private static final Logger LOGGER = Logger.getLogger(NumericValidator.class.getName());
	private NumericDefinition numericValue;
	private boolean isParsed;

	public NumericValidator(ValueRule rule, Object input) {
		super(rule, input);
	}
  
	@Override
	protected void parse() throws ParseException {
		// The flag is set before parsing, so a failed parse is not retried and numericValue stays
		// null.
		isParsed = true;
		TypeDefinition.TYPE type = ((ValueRule) rule).getAssociatedType();
		Number parsedObject = null;
		try {
			if(input != null) {
				if (input instanceof Number) {
					parsedObject = (Number) input;
				} else if (input instanceof Numeric) {
					parsedObject = ((Numeric) input).getValue();
				} else {
					// For example, "42" with LONG gives Long 42. "4.5" with INT throws
					// NumberFormatException, which is caught and logged below. An unsupported type
					// raises a ParseException.
					switch (type) {
						case INT:
							parsedObject = Integer.parseInt(input.toString());
							break;
				
						case LONG:
							parsedObject = Long.parseLong(input.toString());
							break;
				
						case FLOAT:
							parsedObject = Float.parseFloat(input.toString());
							break;
				
						case DOUBLE:
							parsedObject = Double.parseDouble(input.toString());
							break;
				
						case SHORT:
							parsedObject = Short.parseShort(input.toString());
							break;
				
						default:
							throw new ParseException(ParseErrorCode.ERROR_UNSUPPORTED_DATATYPE, new Object[] {input, type});
					}
				}
				// A Number input keeps its own class, so an Integer stays an Integer even when the
				// rule's type is DOUBLE.
				numericValue = new Numeric(type, parsedObject);
			}
		} catch (NumberFormatException ex) { // non-numeric input is only logged; the parsed value stays null
			Log.severeLog(LOGGER, "Number format exception while parsing the value {0} & Type : {1}", new Object[] {input, type});
		}
	}
  
	@Override
	public NumericDefinition getParsedObject() throws ParseException {
		if (!isParsed) {
			parse();
		}
		return numericValue;
	}

	@Override
	protected Comparable<?> getInputForRangeCheck() throws ParseException {
		NumericDefinition numericDef = getParsedObject();
		// The boxed number types implement Comparable, which the range check needs.
		return (Comparable<?>) numericDef.getValue();
	}
	
	@Override
	public boolean compare() throws ValidationException, ParseException {
		// Only a passing base comparison reaches the operator check.
		boolean result = super.compare();
		if (!result) {
			return false;
		}
		OPERATOR operator = rule.getOperator();
		if (operator != null) {
			switch (operator) {
				case LESS_THAN:
					// For example, input "7" with reference 10 under LESS_THAN gives 7.0 < 10.0,
					// so the result is true.
					return getInputValue() < getReferenceValue();
				case GREATER_THAN:
					return getInputValue() > getReferenceValue();
				case LESS_EQUAL:
					return getInputValue() <= getReferenceValue();
				case GREATER_EQUAL:
					return getInputValue() >= getReferenceValue();
				// Other operators add no condition here, so the base comparison's result stands.
				default:
					return true;
			}
		}
		return true;
	}
	
	private double getInputValue() {
		// This reads the raw input's string form, not the parsed value.
		return Double.parseDouble(input.toString());
	}
	
	private double getReferenceValue() {
		return Double.parseDouble(rule.getReference().toString());
	}
}
