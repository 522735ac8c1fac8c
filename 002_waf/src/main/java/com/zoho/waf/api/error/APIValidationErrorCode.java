/*
 * Lists request-validation failures as ErrorCode values, each with an HTTP status, a message and
 * an optional Attacks category. Three constructors cover the cases. With no argument, a constant
 * gets status 400 and no category. With an Attacks argument, it gets the same status 400 and that
 * category. The two-argument form sets both status and category, as API_NOT_FOUND does with 404
 * and VULNERABILITY_SCAN. In every case the message and the localized message equal the constant
 * name.
 */
package com.zoho.waf.api.error;

import com.zoho.waf.agent.attacks.Attacks;
import com.zoho.waf.util.error.ErrorCode;

public enum APIValidationErrorCode implements ErrorCode {
    
    /**
     * Constants declared without arguments, such as this one, INVALID_DOMAIN and
     * UNTRUSTED_IP_NOT_ALLOWED, keep attack as null.
     */
    API_DISCOVERY_FAILED, 
    /**
     * This is the one constant whose status is not 400.
     */
    API_NOT_FOUND(404, Attacks.VULNERABILITY_SCAN), 
    
    HTTP_API_EXTRA_REQUEST_HEADER(Attacks.VULNERABILITY_SCAN), 
    INVALID_HTTP_API_REQUEST_HEADER(Attacks.VULNERABILITY_SCAN), 
    REQUEST_HEADER_MIN_OCCURRENCE_FAILED(Attacks.VULNERABILITY_SCAN), 
    REQUEST_HEADER_MAX_OCCURRENCE_FAILED(Attacks.VULNERABILITY_SCAN), 
    MISSING_MANDATORY_REQUEST_HEADER(Attacks.VULNERABILITY_SCAN), 
    
    HTTP_API_EXTRA_PARAMETER(Attacks.VULNERABILITY_SCAN), 
    INVALID_HTTP_API_PARAMETER(Attacks.VULNERABILITY_SCAN), 
    PARAMETER_MAX_OCCURRENCE_FAILED(Attacks.VULNERABILITY_SCAN), 
    PARAMETER_MIN_OCCURRENCE_FAILED(Attacks.VULNERABILITY_SCAN), 
    MISSING_MANDATORY_PARAMETER(Attacks.VULNERABILITY_SCAN), 
    
    HTTP_API_EXTRA_COOKIE(Attacks.VULNERABILITY_SCAN), 
    INVALID_HTTP_API_COOKIE(Attacks.VULNERABILITY_SCAN), 
    COOKIE_MAX_OCCURRENCE_FAILED(Attacks.VULNERABILITY_SCAN), 
    COOKIE_MIN_OCCURRENCE_FAILED(Attacks.VULNERABILITY_SCAN), 
    MISSING_MANDATORY_COOKIE(Attacks.VULNERABILITY_SCAN), 
    
    HTTP_API_EXTRA_FILE(Attacks.VULNERABILITY_SCAN), 
    INVALID_HTTP_API_FILENAME(Attacks.VULNERABILITY_SCAN), 
    /**
     * In the file group, these two entries carry MALWARE_INFECTION and FILE_MANIPULATION, while
     * the other file codes carry VULNERABILITY_SCAN.
     */
    HTTP_API_MALICIOUS_FILE(Attacks.MALWARE_INFECTION), 
    INVALID_HTTP_API_FILE(Attacks.FILE_MANIPULATION), 
    
    HTTP_API_BODY_NOT_FOUND(Attacks.VULNERABILITY_SCAN), 
    INVALID_HTTP_API_BODY(Attacks.VULNERABILITY_SCAN), 
    INVALID_DOMAIN,
    DOMAIN_VALIDATION_FAILED, 
    INVALID_REMOTE_IP, 
    REMOTE_IP_VALIDATION_FAILED, 
    TOR_ACCESS_NOT_ALLOWED(Attacks.IDENTITY_SPOOFING), 
    PATH_TRAVERSAL_ATTACK_BLOCKED(Attacks.PATH_TRAVERSAL), 
    MATRIX_PARAMETER_NOT_ALLOWED(Attacks.PATH_TRAVERSAL), 
    INVALID_METHOD(Attacks.VULNERABILITY_SCAN),
    TRACE_METHOD_NOT_ALLOWED(Attacks.VULNERABILITY_SCAN), 
    AUTHENTICATION_FAILED(Attacks.AUTHENTICATION_ABUSE), 
    AUTHORIZATION_FAILED(Attacks.PRIVILEGE_ABUSE), 
    
    CSRF_PROTECTION_VALIDATION_FAILED(Attacks.CROSS_SITE_REQUEST_FORGERY), 
    CSRF_TOKEN_NOT_FOUND(Attacks.CROSS_SITE_REQUEST_FORGERY), 
    INVALID_CSRF_COOKIE(Attacks.CROSS_SITE_REQUEST_FORGERY), 
    INVALID_CSRF_TOKEN(Attacks.CROSS_SITE_REQUEST_FORGERY), 
    INVALID_CSRF_HEADER(Attacks.CROSS_SITE_REQUEST_FORGERY), 
    INVALID_CSRF_PARAM(Attacks.CROSS_SITE_REQUEST_FORGERY), 
    INVALID_ORIGIN_PARAM(Attacks.VULNERABILITY_SCAN), 
    INVALID_ORIGIN_COOKIE(Attacks.VULNERABILITY_SCAN), 
    
    CAPTCHA_PROTECTION_VALIDATION_FAILED(Attacks.BRUTE_FORCE_ATTACK), 
    CAPTCHA_DIGEST_NOT_FOUND(Attacks.BRUTE_FORCE_ATTACK), 
    INVALID_CAPTCHA_DIGEST(Attacks.BRUTE_FORCE_ATTACK), 
    
    INSECURE_TRANSPORT(Attacks.CLIENT_SERVER_PROTOCOL_MANIPULATION), 
    UNTRUSTED_IP_NOT_ALLOWED, 
    EXTERNAL_IP_NOT_ALLOWED;

    private final int statusCode;
    private final String message;
    private final String localizedMessage;
    /**
     * Not final because the Attacks constructor assigns it after this() has run, and the
     * no-argument constructor never assigns it.
     */
    private Attacks attack;

    APIValidationErrorCode() {
        statusCode = 400;
        localizedMessage = this.name();
        message = this.name();
    }

    APIValidationErrorCode(Attacks attack) {
        // this() sets status 400 and both messages. A final field can't be assigned again after
        // that call, so the two-argument constructor repeats those assignments itself to set its
        // own status.
        this();
        this.attack = attack;
    }

    APIValidationErrorCode(int statusCode, Attacks attack) {
        this.statusCode = statusCode;
        localizedMessage = this.name();
        message = this.name();
        this.attack = attack;
    }

    /**
     * Returns null for constants declared without an Attacks category.
     */
    public Attacks getOWASPTechnique() {
        return attack;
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
