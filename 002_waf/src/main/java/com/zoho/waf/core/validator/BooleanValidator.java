package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.BooleanType;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dedicated implementation of Validator, that facilitates validation for Boolean input
 */
public class BooleanValidator extends ValueValidator {

    private BooleanType bool;
    private static final Logger LOGGER = Logger.getLogger(BooleanValidator.class.getName());

    /*
     * Constructor initialises BooleanValidator with the specified rule
     * for validation of boolean input
     *
     * @param rule Accepts the reference of ValueRule to be applied against input
     *
     * @param input Accepts the reference of input to be validated
     */

    public BooleanValidator(ValueRule rule, Object input) {
        super(rule, input);
    }

    /**
     * Parses the boolean String input to a {@link Boolean} if it satisfies boolean criteria.
     * The String is considered as true if its equal(ignoring case) to {@code "true"}.
     *
     * @throws ParseException 
     */

    @Override
    protected void parse() throws ParseException {
        // A Boolean is wrapped as is. Any other input must pass WAFCommonUtil.isBoolean, otherwise
        // it is logged and rejected with ERROR_INVALID_INPUT before parseBoolean is reached.
        if (input instanceof Boolean) {
            bool = new BooleanType((Boolean) input);
        } else if (!WAFCommonUtil.isBoolean(input)) {
            LOGGER.log(Level.SEVERE,"The input:{0} is not boolean", input);
            throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
        } else {
            // parseBoolean yields true only for "true" in any letter case, so any other text
            // accepted by isBoolean parses as false.
            bool = new BooleanType(Boolean.parseBoolean(input.toString()));
        }
    }

    /**
     * Typical getter function for fetching the parsed value.
     * If the parsed object is already available, then simply returns it,
     * else it will trigger the parsing way and return the parsed object.
     *
     * @return {@link Boolean} parsed value of the input
     * @throws ParseException
     */
    @Override
    public Object getParsedObject() throws ParseException {
        if (bool == null) {
            parse();
        }
        return bool;
    }

    /**
     *  Checks if the {@link ValueRule#getReference} is equivalent to boolean input, else it will delegate to parent
     *  {@link ValueValidator#compare}
     *  
     *  @return flag indicating whether the reference equals input or not
     * @throws ValidationException 
     * @throws ParseException 
     */
    @Override
    public boolean compare() throws ValidationException, ParseException {
        // With no operator but a reference, plain equality against the parsed value decides. This
        // reads bool directly, so getParsedObject must have run first.
        if ((rule.getOperator() == null) && (rule.getReference() != null)) {
            return rule.getReference().equals(bool.getValue());
        }
        return super.compare();
    }
}
