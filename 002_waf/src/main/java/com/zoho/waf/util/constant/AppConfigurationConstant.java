/*
 * Gathers, as compile-time constants, the property keys the agent's settings are looked up by and
 * default values for some of them. Most keys are lowercase dotted names; the captcha and
 * external-app entries are uppercase words instead. Fields ending in _DV hold defaults whose names
 * echo a key field, as REMOTE_IP_HEADER_DV does REMOTE_IP_HEADER, but nothing in this class links
 * the two, so the pairing lives only in the names.
 */
package com.zoho.waf.util.constant;

import com.zoho.waf.util.EncryptUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppConfigurationConstant
{
    public static final String WAF_APP_NAME = "WAF";
    
    /**
     * Request parameter names for the portal, app and agent identifiers, camel-cased unlike the
     * dotted property keys below.
     */
    public static final String PARAM_PORTAL_ID = "portalId";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_AGENT_ID = "agentId";
    
    // Default Values
    public static final boolean PACKAGE_CACERTS_DISCOVERY_ENABLE_DV =  false;

    /**
     * The two package discovery defaults differ: cacerts discovery above is off while milestone
     * discovery is on.
     */
    public static final boolean PACKAGE_WAFMILESTONE_DISCOVERY_ENABLE_DV =  true;
    
    public static final boolean API_HTTP_RESPONSE_CSP_REPORTURI_ENABLE_DV = true;
    
    /**
     * Default destination for content-security-policy violation reports; the boolean above gives
     * the matching on/off default.
     */
    public static final String API_HTTP_RESPONSE_CSP_REPORTURI_DV = "https://reports.example/csplog";
    
    public static final boolean API_HTTP_UPLOAD_FILE_HASH_ENABLE_DV = true;
    
    /**
     * Taken from the enum constant's name(), so the string is that constant's identifier and
     * changes if it is renamed; valueOf on the same enum turns it back into the constant.
     */
    public static final String API_HTTP_UPLOAD_FILE_HASH_ALOG_DV = EncryptUtil.EncryptionAlgorithm.MD5.name();
    
    /**
     * Lowercase header names treated as secret by default. The final modifier fixes only the
     * reference: the ArrayList itself is mutable and shared, so an add or remove by any caller
     * changes the default every other reader sees.
     */
    public static final List<String> API_HTTP_REQUEST_HEADER_SECRETNAMES_DV = new ArrayList<>(Arrays.asList("cookie","authorization","z-authorization","proxy-authorization"));
    
    public static final boolean REMOTE_IP_SWITCH_ENABLED_DV = true;

    /**
     * Unlike the property keys, this default is itself a header name, written in uppercase with
     * underscores.
     */
    public static final String REMOTE_IP_HEADER_DV =  "LB_SSL_REMOTE_IP";

    public static final String APP_API_DISCOVERY_ENABLE = "app.api.discovery.enable";
    
    public static final String INSTRUMENTATION_ENABLE = "instrumentation.enable";
    
    public static final String API_SECURITY_ENABLE = "api.security.enable";
    
    public static final String APP_API_RESOURCEACCESS_DISCOVERY_ENABLE = "app.api.resourceaccess.discovery.enable";
    
    public static final String AGENT_AUTO_REGISTRATION_ENABLE = "agent.autoregistration.enable";
    
    /**
     * These two keys are uppercase names identical to their field names rather than dotted
     * properties.
     */
    public static final String CAPTCHA_SECRET_KEY = "CAPTCHA_SECRET_KEY";
    
    public static final String CAPTCHA_IMAGE_DIMENSIONS = "CAPTCHA_IMAGE_DIMENSIONS";
    
    public static final String REMOTE_IP_SWITCH_ENABLED = "remote.ip.switch";
    
    public static final String TRUSTED_IP_CHECK_ENABLED = "inbound.load.balancer.ip.check";
    
    public static final String INBOUND_LOAD_BALANCER_IP_FETCH_ENABLE = "inbound.load.balancer.ip.fetch.enable";

    public static final String TOR_IP_FETCHER_ENABLE = "tor.ip.fetcher.enable";
    
    public static final String REMOTE_IP_HEADER =  "remote.ip.header.name";
    
    public static final String AUTHENTICATION_PROVIDERS = "authentication.providers";
    
    public static final String AUTHORIZATION_PROVIDERS = "authorization.providers";
    
    public static final String FILE_UPLOAD_STORE = "file.upload.store";
    
    public static final String ENABLE_ATTACK_INDICATOR_LISTS = "enable.attack.indicator.lists";
    
    public static final String PACKAGE_WAFMILESTONE_DISCOVERY_ENABLE = "package.wafmilestone.discovery.enable";
    
    public static final String PACKAGE_CACERTS_DISCOVERY_ENABLE = "package.cacerts.discovery.enable";
    
    public static final String API_HTTP_REQUEST_PARAM_SECRETNAMES = "api.http.request.param.secretnames";
    
    public static final String API_HTTP_REQUEST_HEADER_SECRETNAMES = "api.http.request.header.secretnames";
    
    public static final String API_HTTP_REQUEST_EXTRAHEADER_ALLOW = "api.http.request.extraheader.allow";
    
    public static final String API_HTTP_REQUEST_HEADER_VALIDATION_ENABLE = "api.http.request.header.validation.enable";
    
    public static final String API_HTTP_REQUEST_COOKIE_VALIDATION_ENABLE = "api.http.response.cookie.validation.enable";
    
    public static final String API_HTTP_REQUEST_BODY_VALIDATION_ENABLE = "api.http.request.body.validation.enable";

    public static final String API_HTTP_RESPONSE_HEADER_SECRETNAMES = "api.http.response.header.secretnames";
    
    public static final String API_HTTP_RESPONSE_CSP_REPORTURI_ENABLE = "api.http.response.csp.reporturi.enable";
    
    public static final String API_HTTP_RESPONSE_CSP_REPORTURI = "api.http.response.csp.reporturi";
    
    public static final String API_HTTP_UPLOAD_FILE_PARSER_WAF_ENABLE = "api.http.upload.file.parser.waf.enable";
    
    public static final String API_HTTP_UPLOAD_FILE_HASH_ENABLE = "api.http.upload.file.hash.enable";
    
    public static final String API_HTTP_UPLOAD_FILE_HASH_ALGO = "api.http.upload.file.hash.algorithm";
    
    public static final String AV_SERVER = "antivirus.server";
    
    /**
     * Uppercase names for an external app's fields, running from name and domain through creation
     * details to its API.
     */
    public static final String EXTERNAL_APP_NAME = "NAME";
    public static final String EXTERNAL_APP_DOMAIN = "DOMAIN";
    public static final String EXTERNAL_APP_DESCRIPTION = "DESCRIPTION";
    public static final String EXTERNAL_APP_CREATED_TIME = "CREATED_TIME";
    public static final String EXTERNAL_APP_CREATED_BY = "CREATED_BY";
    public static final String EXTERNAL_APP_API = "API";
}
