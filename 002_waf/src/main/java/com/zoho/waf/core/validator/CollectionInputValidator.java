package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base Class implementation of Validator, that facilitates the basic and common operations for collection input Validation.
 * Implements {@link CollectionInputRule} basic features.
 */
public class CollectionInputValidator extends Validator {

    protected Object input;
    private Collection<?> collectionObject;
    private CollectionInputRule collectionInputRule;
    /**
     * -1 marks the size as not yet computed; getCollectionSize then caches it for the life of this
     * validator.
     */
    private int size = -1;

    /**
     * Initialises CollectionInputValidator with the specified rule based on validate the collection and its structure
     *
     * @param rule Accepts the reference of CollectionInputRule to be used in Validation of input Collection.
     * @param input Accepts the reference of Object to be validated against Collection
     */

    public CollectionInputValidator(CollectionInputRule rule, Object input) {
        super(rule);
        collectionInputRule = rule;
        this.input = input;
    }

    public final int getCollectionSize() throws ParseException {
        if (size == -1) {
            size = computeCollectionSize();
        }
        return size;
    }

    protected int computeCollectionSize() throws ParseException{
        return getCollectionObject().size();
    }

    private void parse() throws ParseException {
        if (input instanceof Collection) {
            this.collectionObject = (Collection<?>) input;
        } else if (input instanceof Object[]) {
            // Arrays.asList gives a fixed-size list view backed by the input array, not a copy.
            this.collectionObject = Arrays.asList((Object[]) input);
        } else if (collectionInputRule.getTransformer() != null) {
            // The transformer's result must be a List or the cast throws. When no branch applies,
            // the collection stays null.
            collectionObject = (List<?>) collectionInputRule.getTransformer().transform(input);
        }
    }

    /**
     * The parsed result will be an instance of {@link Collection}.
     * @return Collection holding the valid objects available inside the
     * input
     * @throws ParseException 
     */
    protected Object getParsedObject() throws ParseException {
        return getCollectionObject();
    }

    /**
     * A typical getter function that fetches the parsed result
     *
     * @return Collection object holding the input Collection of values
     * @throws ParseException
     */
    public Collection<?> getCollectionObject() throws ParseException {
        if (collectionObject == null) {
            parse();
        }
        return collectionObject;
    }

    /**
     * Validates the collection input against its size limit and item rule.
     * It also handles, setting the parsed object to result and iteration the collection struncture.
     *
     * @throws ValidationException
     * @throws ParseException 
     */
    @Override
    public void validate() throws ValidationException, ParseException {
        // Starts unmatched, and only a successful validateInput flips it. super.validate() runs
        // afterwards on the final state.
        result = new ValidationResult(collectionInputRule, false);
        boolean isMatched = validateInput();
        if (isMatched) {
            if(result.getValidatedObject()== null){
                result.setValidatedObject(getParsedObject());
            }
            result.setMatched(true);
        }
        // compute the validate for actionRule
        super.validate();
    }

    private boolean validateInput() throws ValidationException, ParseException {
        
        // The null check must come first, because the size check would otherwise dereference a
        // missing collection.
        if(getParsedObject()== null){
            return false;
        }
        // Size is checked before any item, so an oversized input fails without its items being
        // validated.
        boolean isMatched = validateProperties();
        if(!isMatched){
            return false;
        }
        // Without an item rule, only the size limit applies.
        if (collectionInputRule.getItemRule() != null) {
           return iterateCollection();
        }
        return true;
    }
  
    /**
     * Iterates over the collection,
     * and validates against the respective child {@link Rule}, to process the resultant output.
     * @return falg indicates whether the validation is matched or not
     * @throws ValidationException
     * @throws ParseException
     */
    protected boolean iterateCollection() throws ValidationException, ParseException {
        boolean isMatched = false;
        // Ends on the first item that decides the outcome (see isValidMatch). An empty collection
        // returns false. With an operator other than AND or OR, every item is checked and the last
        // item's result is returned.
        for (Object object : getCollectionObject()) {
            isMatched = validateObject(object);
            if (isValidMatch(isMatched)) {
                return isMatched;
            }
        }
        return isMatched;
    }

    private boolean validateProperties() throws ValidationException, ParseException {
        // The limit is inclusive: with a max size of 10, 10 items pass and 11 fail.
        if (getCollectionSize() <= collectionInputRule.getMaxSize()) {
            return true;
        }
        return false;
    }

    protected boolean validateObject(Object input) throws ValidationException, ParseException {
        ValidationResult objectResult = ValueValidator.validate(collectionInputRule.getItemRule(), input);
        // Every checked item's result is recorded, so after an early stop only the items checked
        // so far appear.
        result.addCollectionRuleResult(objectResult);
        return objectResult.isMatched();
    }

    boolean isValidMatch(boolean isMatched) {
        // AND is decided by the first failure, OR by the first success.
        if (( LogicalOperator.AND.equals(rule.getLogicalOperator()) && ! isMatched) || (LogicalOperator.OR.equals(rule.getLogicalOperator()) && isMatched)) {
            return true;
        }
        return false;
    }

    /**
     *  Fetches the associated actions to be applied against the input or operated on the result, by {@link Action} formalities.
     */
    @Override
    public void validateAction() throws ValidationException {
        if (rule.getActions() != null) {
            List<Action> actions;
            if (result.isMatched()) {
                actions = rule.getTrueActions();
            } else {
                actions = rule.getFalseActions();
            }
            // Actions receive the raw input, not the parsed collection. A GeneralException from
            // any action is rethrown as ERROR_VALIDATION_ACTION.
            for (Action action : actions) {
                try {
                    action.doAction(input, rule, result);
                } catch (GeneralException e) {
                    throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
                }
            }
        }
    }
}
