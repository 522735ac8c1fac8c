package com.zoho.waf.api.protection;

import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.Map;

public class CORSAPIProtectionValidator extends APIProtectionValidator {

    private static final String CORS_PRIMARY_HEADER_NAME = "Access-Control-Allow-Origin";
    private static final String PREFLIGHT_METHOD_HEADER_NAME = "access-control-request-method";
    private static final String OPTIONS_METHOD = "OPTIONS";

    private CORSAPIProtectionRule config;
    private HttpRequestDefinition request;

    public CORSAPIProtectionValidator(CORSAPIProtectionRule config, HttpRequestDefinition apiDefinition) {
        super(config, apiDefinition);
        this.config = config;
        this.request = apiDefinition;
    }

    @Override
    public boolean checkProtection() {
        String host = request.getServerName();
        String origin = request.getHeader("Origin");
        if (!host.equals(origin)) {
            String methodRequestHeader = request.getHeader(PREFLIGHT_METHOD_HEADER_NAME);
            String method = request.getMethod();
            boolean isCorsPreflight = OPTIONS_METHOD.equals(method) && methodRequestHeader != null;
            HttpResponseDefinition response = request.getResponse();
            response.setHeader(CORS_PRIMARY_HEADER_NAME, origin);
            Map<String, String> headers = config.getResponseHeaders();
            if(headers != null) {
                for(Map.Entry<String, String> entry :headers.entrySet()) {
                    response.setHeader(entry.getKey(), entry.getValue());
                }
            }
            if(isCorsPreflight) {
                request.getResponse().setCommitted(true);
            }
        }
        return true;
    }

}
