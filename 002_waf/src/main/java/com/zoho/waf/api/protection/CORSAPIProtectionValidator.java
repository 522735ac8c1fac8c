/*
 * Applies CORS handling to a request. When the Origin header differs from the server's own origin,
 * it sets Access-Control-Allow-Origin for origins that the rule's origin header rule accepts, adds
 * the rule's fixed response headers and, for a preflight, can mark the response committed.
 * Same-origin requests are left untouched. checkProtection returns true on every path that does
 * not throw, so this check never yields an unmatched result.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;

public class CORSAPIProtectionValidator extends APIProtectionValidator {

    private static final String CORS_PRIMARY_HEADER_NAME = "Access-Control-Allow-Origin";
    private static final String PREFLIGHT_METHOD_HEADER_NAME = "access-control-request-method";
    private static final String OPTIONS_METHOD = "OPTIONS";
    private static final String ORIGIN_HEADER_NAME = "origin";

    private CORSAPIProtectionRule config;
    private HttpRequestDefinition request;

    public CORSAPIProtectionValidator(CORSAPIProtectionRule config, HttpRequestDefinition apiDefinition) {
        super(config, apiDefinition);
        this.config = config;
        this.request = apiDefinition;
    }

    @Override
    public boolean checkProtection() throws APIValidationException, APIParseException {
        int port = request.getServerPort();
        String host = request.getScheme() + "://" + request.getServerName() + ((port == 80 || port == 443) ? "" : ":" + port);
        String origin = request.getHeader("Origin");
        // A missing Origin header also differs from host, so such requests still get the fixed
        // response headers.
        if (!host.equals(origin)) {
            String methodRequestHeader = request.getHeader(PREFLIGHT_METHOD_HEADER_NAME);
            String method = request.getMethod();
            // A preflight is an OPTIONS request that carries access-control-request-method.
            boolean isCorsPreflight = OPTIONS_METHOD.equals(method) && methodRequestHeader != null;
            HttpResponseDefinition response = request.getResponse();
            // Only an origin that the rule's origin header rule accepts is granted access
            boolean allowedOrigin;
            try {
                // Order matters here: without an origin, or without an origin entry in the rule,
                // the header helper is never called and nothing is logged.
                allowedOrigin = origin != null && config.getProtectionHeader(ORIGIN_HEADER_NAME) != null
                        && validateAPIProtectionHeader(ORIGIN_HEADER_NAME, origin, (HttpAPIDefinition) request);
            } catch (ParseException | ValidationException e) {
                // Parse or validation failures in the origin check surface as a request header
                // error.
                throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER, e);
            }
            if(allowedOrigin) {
                // The accepted origin itself is echoed back in the header.
                response.setHeader(CORS_PRIMARY_HEADER_NAME, origin);
            }
            Map<String, String> headers = config.getResponseHeaders();
            if(headers != null) {
                for(Map.Entry<String, String> entry :headers.entrySet()) {
                    response.setHeader(entry.getKey(), entry.getValue());
                }
            }
            // A preflight marks the response committed only when the rule asks for it; other
            // cross-origin requests never do.
            if(isCorsPreflight && config.isCommitPreFlight()) {
                request.getResponse().setCommitted(true);
            }
        }
        return true;
    }

}
