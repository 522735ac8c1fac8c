/*
 * Error codes reported through ErrorCode; every constant uses the no-argument constructor, so each
 * has status 400 and its own constant name as both message and localized message.
 */
package com.zoho.waf.api.error;

import com.zoho.waf.util.error.ErrorCode;

public enum APIErrorCode implements ErrorCode {
    
    DUPLICATE_APP_API,
    PATH_PATTERN_NOT_VALID,
    PATH_PATTERN_DOES_NOT_EXIST,
    PATH_SEGMENT_SIZE_MISMATCH,
    PATH_ALREADY_EXIST,
    INVALID_PROTOCOL;

    private final int statusCode;
    private final String message;
    private final String localizedMessage;

    APIErrorCode() {
        statusCode = 400;
        localizedMessage = this.name();
        message = this.name();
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
