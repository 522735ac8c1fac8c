package com.zoho.waf.api.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when an API entry cannot be built or added to the configuration. It is deliberately not
 * a supertype of APIValidationException, which reports a request that fails validation.
 */
public class APIException extends GeneralException {
    public APIException(ErrorCode errorCode) {
        super(errorCode);
    }

    public APIException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
