package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ArrayRule;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Collection;

/**
 * Dedicated implementation of CollectionInputValidator, that facilitates validation against array
 */
public class ArrayValidator extends CollectionInputValidator {
    
    /**
     * Stays null when input is neither an Object[] nor a Collection. Parse is then retried on each
     * getter call, and the base validation reports no match.
     */
    private Object[] arrayObject = null;
    ArrayRule arrayCollectionRule;

    /**
     * Initialises ArrayValidator with the specified rule based on input violates size or schema
     *
     * @param rule Accepts the reference of ArrayRule against which the input to be validated
     * @param input Accepts the reference of Object to be validated against ArrayRule
     */

    public ArrayValidator(CollectionInputRule rule, Object input) {
        super(rule, input);
        arrayCollectionRule = (ArrayRule) rule;
    }

    /**
     * Java Native Array type is typically an Object[], where the parsing simply includes typecasting the input to
     * Object[]. A {@link Collection} input is converted to an Object[].
     *
     * @throws ParseException
     */
    protected void parse() throws ParseException {
        if (input instanceof Object[]) {
            arrayObject = (Object[]) input;
        } else if (input instanceof Collection) {
            arrayObject = ((Collection) input).toArray();
        }
    }

    /**
     * A typical getter function that fetches the parsed result
     *
     * @return Object Array holding the input String array of values
     * @throws ParseException
     */
    public Object[] getStringArray() throws ParseException {
        if (arrayObject == null) {
            parse();
        }
        return arrayObject;
    }

    @Override
    protected Object getParsedObject() throws ParseException {
        return getStringArray();
    }

    @Override
    protected int computeCollectionSize() throws ParseException {
        // This also triggers parsing, so getObject can read arrayObject once getCollectionSize has
        // run.
        return getStringArray().length;
    }

    /**
     * Overrides the collection iteration, which inturn iterates over the array of collection,
     * and validates against the respective child {@link Rule}, to process the resultant output.
     * @return falg indicates whether the validation is matched or not
     * @throws ValidationException
     * @throws ParseException
     */
    @Override
    protected boolean iterateCollection() throws ValidationException, ParseException {
        boolean isMatched = false;
        // Stops early per isValidMatch: at the first failure under AND, or the first success under
        // OR. An empty array returns false.
        for (int i = 0; i < getCollectionSize(); i++) {
            Object object = getObject(i);
            // Each item reaches the item rule paired with its position, so an index-based rule set
            // can pick the rule for that position.
            IndexValuePair entry = new IndexValuePair(i,object);
            isMatched = validateObject(entry);
            if (isValidMatch(isMatched)) {
                return isMatched;
            }
        }
        return isMatched;
    }

    /**
     * Reads arrayObject without parsing, so getCollectionSize or getStringArray must have been
     * called first.
     */
    protected Object getObject(Integer index) {
        return arrayObject[index];
    }
    
   
}
