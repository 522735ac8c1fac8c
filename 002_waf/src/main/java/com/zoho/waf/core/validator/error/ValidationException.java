package com.zoho.waf.core.validator.error;

import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an input fails its validation, or a validator cannot do its work.
 */
public class ValidationException extends GeneralException {
    private transient ValidationResult validationResult;

    public ValidationException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ValidationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * For an action that stops the request: carries the result of the rule that triggered it.
     */
    public ValidationException(ErrorCode errorCode, ValidationResult validationResult) {
        super(errorCode);
        this.validationResult = validationResult;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public ValidationException setCause(Throwable cause) {
        initCause(cause);
        return this;
    }
}
