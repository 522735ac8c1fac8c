/*
 * Collects fixed values shared across the agent: size thresholds and limit keys, local-store file
 * and folder names, server endpoint paths, scheduler names with their intervals, captcha parameter
 * names, and an enum of agent-scoped URLs. The enum pairs each path with an optional response
 * media type and offers two lookups by exact path, isAgentUrl for a yes/no test and value for the
 * matching constant.
 */
package com.zoho.waf.util.constant;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppConstant
{
    public static final int DEFAULT_INMEMORY_SIZE_THRESHOLD = 10 * 1024;//10kb
    /**
     * 2 * 1024 * 1024 gives 2,097,152 bytes, against 10 * 1024 = 10,240 for the in-memory
     * threshold above.
     */
    public static final int DEFAULT_POSTSIZE_THRESHOLD = 2 * 1024 * 1024;//2mb
    
    public static final String INMEMORY_MAX_SIZE = "inmemory.max.size";
    public static final String FILE_MAX_SIZE = "file.max.size";
    public static final String REQ_MAX_SIZE = "request.max.size";
    
    /**
     * Names for the server-side local store, whose files end in .json.
     */
    public static final String SERVER_LOCAL_STORE_FILE_EXTENSION = ".json";
    public static final String SERVER_LOCAL_STORE_DIR_NAME = "Zoho_WAF";
    public static final String PORTAL = "portal";
    public static final String APP = "app";
    public static final String AGENT = "agent";
    public static final String AGENT_PACKAGE = "agentPackage";
    public static final String WAF_PROPERTIES_FILE = "waf.properties";
    public static final String JAVA_INSTRUMENTATION = "javainstrumentation";
    public static final String APP_API = "api";
    public static final String POLICY = "policy";
    public static final String API_PROTECTION = "apiProtection";
    
    /**
     * A second set of local-store names that shares the directory name above but uses .xml files
     * and an apis subfolder.
     */
    public static final String WAF_INSTRUMENTS_CONFIG_FILE = "waf-instruments.xml";
    public static final String LOCAL_STORE_FILE_EXTENSION = ".xml";
    public static final String LOCAL_STORE_DIR_NAME = "Zoho_WAF";
    public static final String LOCAL_PORTAL = "portal";
    public static final String LOCAL_APP = "app";
    public static final String LOCAL_AGENT = "agent";
    public static final String LOCAL_APP_API_DIR = "apis";
    public static final String LOCAL_API_PROTECTION = "apiProtection";
    
    public static final int AGENT_DEFAULT_PORT = 8080;

    public static final String CURRENT_DC_LOCATION = "current.dc.location";
    public static final String INTER_SYSTEM_PRIVATEKEY = "internalrequest.privatekey";
    public static final String INTER_DC_SYSTEM_PRIVATEKEY = "interdc.privatekey";
    public static final String TOKEN_EXPIRY_TIME = "token.expiry.time";

    /**
     * Base host; each endpoint path below is host-relative and starts with a slash, so it joins to
     * the host by plain concatenation.
     */
    public static final String WAF_SERVER_HOST = "http://appserver.example";
    public static final String WAF_APP_REGISTRATION_URL = "/waf/agent/app/registration";
    public static final String WAF_API_URL = "/waf/agent/api";
    public static final String WAF_DISCOVERY_API_URL =  "/waf/agent/discoveredApi";
    /**
     * Concatenated at compile time, giving /waf/agent/api/resourceAccess.
     */
    public static final String WAF_RESOURCE_ACCESS_SEND_URL =  WAF_API_URL + "/resourceAccess";
    public static final String WAF_POLICY_URL =  "/waf/agent/policy";
    public static final String WAF_INSTRUMENTATION_FETCH_URL = "/waf/agent/javainstrumentation";
    public static final String WAF_INBOUND_LOAD_BALANCER_IP_URL = "/waf/agent/ip/inboundLoadBalancerIP";
    public static final String WAF_TOR_IP_FETCH_URL = "/waf/agent/ip/torIPs";
    public static final String WAF_AGENT_PACKAGES_URL = "/waf/agent/package";
    public static final String WAF_APP_API_PROTECTION = "/waf/agent/app/apiProtection";
    public static final String WAF_AGENT_ATTACK_INDICATOR_LIST = "/waf/agent/attackIndicatorList";
    
    public static final String API_DISCOVERY_NOTIFIER_SCHEDULE_NAME = "waf_api_discovery_notifier";
    /**
     * 5 * 60 * 1000 is 300,000, five minutes if read as milliseconds; the product is computed as
     * an int and widened to long, and cannot overflow at this size.
     */
    public static final long API_DISCOVERY_NOTIFIER_SCHEDULE_TIME = 5 * 60 * 1000;
    
    public static final String API_RESOURCE_ACCESS_NOTIFIER_SCHEDULER_NAME = "waf_api_resacc_notifier";
    public static final long API_RESOURCE_ACCESS_NOTIFIER_SCHEDULE_TIME = 5 * 60 * 1000;
    
    public static final String TOR_IP_FETCH = "tor_ip_fetch";
    /**
     * 30 * 60 * 1000 is 1,800,000, thirty minutes on the same millisecond reading.
     */
    public static final long TOR_IP_FETCH_SCHEDULE_TIME = 30 * 60 * 1000;
    
    /**
     * Each constant holds a path and, where given, the media type its response uses.
     */
    public static enum  AGENT_SCOPED_URLS{
        
        NOTIFICATION_URL("/zsecagentnotify"),
        LEARNED_APP_API_URL("/learnedappapi","application/json"),
        CAPTCHA_URL("/showcaptcha","image/jpeg"),
        FETCHING_APP_API_URL("/waf/agent/springAPI","application/xml"),
        CLEAR_LOCAL_CACHE("/clearLocalCache")
        ;

        private String url;
        private String responseType;
        
        private AGENT_SCOPED_URLS(String url)
        {
            // Delegates with null, so paths such as /zsecagentnotify and /clearLocalCache have no
            // response type.
            this(url,null);
        }
        
        private AGENT_SCOPED_URLS(String url,String responseType)
        {
            this.url = url;
            this.responseType = responseType;
        }
        
        public String getUrl()
        {
            return url;
        }
        
        public String getResponseType()
        {
            return responseType;
        }
        
        /**
         * Built on the first isAgentUrl call and kept afterward; being static, it is shared by all
         * constants.
         */
        private static List<String> urls = null;
        
        public static boolean isAgentUrl(String url)
        {
            if(urls == null)
            {
                urls = Stream.of(values()).map(AGENT_SCOPED_URLS::getUrl).collect(Collectors.toList());
            }
            
            // List.contains uses equals, so the match is exact and case-sensitive: /learnedappapi
            // matches, while /LearnedAppApi or a path with a trailing slash does not.
            if(urls.contains(url))
            {
                return true;
            }
            
            return false;
        }
        
        public static AGENT_SCOPED_URLS value(String url) {
            // Scans in declaration order and returns the first constant with an equal path, or
            // null when none matches, including for a null argument, since equals(null) is false.
            for (AGENT_SCOPED_URLS agenturl : values()) {
                if (agenturl.getUrl().equals(url)) {
                    return agenturl;
                }
            }
            return null;
        }
    }
    
    /**
     * Parameter names for the captcha digest and captcha text; the third follows a different,
     * hyphenated naming.
     */
    public static final String CAPTCHA_DIGEST_PARAM_NAME = "captcha_digest";
    
    public static final String CAPTCHA_TEXT_PARAM_NAME = "captcha_text";
    
    public static final String G_RECAPTCHA_RESPONSE = "g-recaptcha-response";
    
}
