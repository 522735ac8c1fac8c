/*
 * Error codes for validation failures, each carrying an HTTP status, a message and a localized
 * message that is always the constant's own name. Only ERROR_INVALID_INPUT sets its own message, a
 * pattern with a {0} placeholder for the offending input; the other constants use the no-argument
 * constructor.
 */
package com.zoho.waf.core.validator.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ValidatorErrorCode implements ErrorCode {

    ERROR_INVALID_INPUT(400, "Invalid input \"{0}\""), ERROR_VALIDATION_ACTION, VALIDATOR_INITIALIZATION_FAILED, ERROR_VALIDATOR_NOT_FOUND, CAPTCHA_ACTION_FAILED, RULE_LEARNING_FAILED;

    private int statusCode;
    private String message;
    private String localizedMessage;

    static final String GENERAL_MESSAGE = "Bad Request";

    /**
     * Used by constants declared without arguments: status 400 and the generic Bad Request text.
     */
    ValidatorErrorCode() {
        this.statusCode = 400;
        this.localizedMessage = name();
        this.message = GENERAL_MESSAGE;
    }

    ValidatorErrorCode(int statusCode) {
        this.statusCode = statusCode;
        this.localizedMessage = name();
        this.message = GENERAL_MESSAGE;
    }

    ValidatorErrorCode(int statusCode, String message) {
        this.statusCode = statusCode;
        this.localizedMessage = name();
        this.message = message;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }
}
