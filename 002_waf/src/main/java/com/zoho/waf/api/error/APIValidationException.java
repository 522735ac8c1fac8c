package com.zoho.waf.api.error;

import com.zoho.waf.core.validator.error.ValidationException;

/**
 * Thrown when a request does not pass the checks of the API it was matched to (or matches no
 * API). getErrorCode() returns the APIValidationErrorCode it was built with.
 */
public class APIValidationException extends ValidationException {
    public APIValidationException(APIValidationErrorCode errorCode) {
        super(errorCode);
    }

    public APIValidationException(APIValidationErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
