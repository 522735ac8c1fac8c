package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.BlobRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.stream.LimitedInputStream;

import java.io.InputStream;

/**
 * Dedicated implementation of Validator, that facilitates validation for BLOB input
 */
public class BlobValidator extends Validator {

    private BlobRule blobRule;
    protected Object input;
    /**
     * Left null when input is not an InputStream; getParsedObject then retries parse on each call.
     */
    private InputStream parsedInputStream;

    /**
     * Initializes BLOBValidator with the specified rule based on validate the BLOB input
     *
     * @param rule Accepts the reference of BlobRule to be used in Validation of input
     * @param input Accepts the reference of input structure to be validated
     */

    public BlobValidator(Rule rule, Object input) {
        super(rule);
        this.blobRule = (BlobRule) rule;
        this.input = input;
    }

    /**
     * Parses the input {@link InputStream}, wrapping it in a {@link LimitedInputStream} when the rule defines a
     * max size, against which further processing and validation will happen.
     *
     * @throws ParseException
     */
    protected void parse() throws ParseException {
        if (input instanceof InputStream) {
            // A max size of -1 means no limit, and the raw stream is used as is.
            if(blobRule.getMaxSize() != -1l ){
                parsedInputStream = new LimitedInputStream((InputStream) input, blobRule.getMaxSize());
            }else{
                parsedInputStream = (InputStream) input;
            }
        }
    }

    /**
     * The parsed result will be an instance of {@link InputStream}, limited to the rule's max size when one is set
     *
     * @return parsed {@link InputStream}
     * @throws ParseException
     */
    public Object getParsedObject() throws ParseException {
        if (parsedInputStream == null) {
            parse();
        }
        return parsedInputStream;
    }

    /**
     * A typical function that learns from the valdiation result, and does reactionary steps,
     * which inturn will modify the existing value rule.
     * It also handles, setting the parsed object to result.
     *
     * @throws ValidationException
     * @throws ParseException
     */
    @Override
    public void validate() throws ValidationException, ParseException {
        // Each run starts as unmatched. The outcome is set below before super.validate(), which
        // therefore sees the final match state and validated object.
        result = new ValidationResult(rule, false);
        boolean isMatched = validateInput();
        if (isMatched) {
            if(result.getValidatedObject()== null){
                result.setValidatedObject(getParsedObject());
            }
            result.setMatched(true);
        } else {
            if (rule.isLearningModeEnabled()) {
                if (getParsedObject() != null) {
                    // Learning
                    ((ValueRule) rule).update(getParsedObject());
                }
                result.setMatched(true);
                result.setValidatedObject(getParsedObject());
            }
        }
        super.validate();
    }

    private boolean validateInput() throws ValidationException, ParseException {

        // MIME type validation is not supported

        if (blobRule.getMimeTypeRule() != null) {
            throw new ValidationException(GeneralErrorCode.UNSUPPORTED_OPERATION);
        }
        return true;
    }

   
}
