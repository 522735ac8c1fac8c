/*
 * Runs the firewall checks for one incoming HTTP API request in a fixed order; most checks throw
 * an exception on failure, which ends validation. The transport-level steps run first, using the
 * agent's default protections, before the request is matched to a configured API. Once an API is
 * matched, it is recorded on the per-request transaction and on the definition, and that API's own
 * rules run next (domain, remote IP, authentication, CSRF, framing, CORS, authorization, cache and
 * CAPTCHA). Content length, body, header, query parameter and cookie checks are handed to
 * component validators, which share the agent proxy, the request and the matched API. The CORS
 * step can end validation early once the response has been committed.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAppDefaultProtection;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthenticationValidator;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.api.protection.AuthorizationValidator;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.CORSAPIProtectionValidator;
import com.zoho.waf.api.protection.CSRFProtectionRule;
import com.zoho.waf.api.protection.CSRFProtectionValidator;
import com.zoho.waf.api.protection.CaptchaProtectionRule;
import com.zoho.waf.api.protection.CaptchaProtectionValidator;
import com.zoho.waf.api.protection.FramingProtectionRule;
import com.zoho.waf.api.protection.FramingProtectionValidator;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionValidator;
import com.zoho.waf.api.protection.HttpCacheProtectionRule;
import com.zoho.waf.api.protection.HttpCacheProtectionValidator;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionValidator;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionValidator;
import com.zoho.waf.api.protection.PathTraversalProtectionRule;
import com.zoho.waf.api.protection.PathTraversalProtectionValidator;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIValidator 
{
	private static final Logger LOGGER = Logger.getLogger(HttpAPIValidator.class.getName());
	
	private WAFAgentProxy agentProxy;
	/**
	 * The request being validated. validate casts it to HttpRequestDefinition, so the object
	 * passed in must implement both types.
	 */
	private HttpAPIDefinition inputAPIDefinition;
	/**
	 * Stays null until validate resolves it from the configuration. Every step after the lookup
	 * reads it.
	 */
	private WAFAppHttpAPI httpAPI;
	/**
	 * Used once in validate to find the configured API that matches the request.
	 */
	private WAFAppAPIConfiguration httpAPIConfiguration;
	
	/**
	 * Only stores its arguments. No check runs until validate is called.
	 */
	public HttpAPIValidator(WAFAgentProxy proxy, HttpAPIDefinition apiDefinition, WAFAppAPIConfiguration httpAPIConfiguration)
	{
		this.agentProxy = proxy;
		this.inputAPIDefinition = apiDefinition;
		this.httpAPIConfiguration = httpAPIConfiguration;
	}
	
	
	/**
	 * Returns normally when no step threw, or early when the CORS step has committed the response.
	 * The steps run in order, so a request rejected by an early check never reaches the later,
	 * more costly body and parameter checks.
	 */
	public void validate() throws APIValidationException, APIParseException
	{
		// The same definition object is read through its request view. This gives the path, method
		// and remote address that the log lines use and the validators inspect.
		HttpRequestDefinition request = (HttpRequestDefinition)this.inputAPIDefinition;
		String uri = request.getPath();
	    String method = request.getMethod();
	    String remoteIP = request.getRemoteAddr();
	    
	    WAFAgentProxy agentProxy = null;
	    WAFAppDefaultProtection defaultProtectionRule = null;
		try {
	    	// The default protections drive the four pre-request steps below, and they also supply
	    	// the fallback remote IP rule in step 3.
	    	agentProxy = WAFAgentProxy.getInstance();
			defaultProtectionRule = agentProxy.getDefaultProtections();
		} catch (WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Cannot get WAFAgentProxy Instance", e);
		}
	    
//====================Step : 1 Pre request Protection: Starts================================================
	    /**
	     * Preventing path traversal
	     */
	    PathTraversalProtectionRule pathTraversalRule = defaultProtectionRule.getPathTraversalProtectionRule();
        // Path traversal is checked before any API lookup, so a rejected path never reaches the
        // configuration. A missing rule or a disabled rule skips the check.
        if(pathTraversalRule != null && pathTraversalRule.isEnabled()) {
        	PathTraversalProtectionValidator pathTraversalValidator = new PathTraversalProtectionValidator(pathTraversalRule, request);
            if(!pathTraversalValidator.checkProtection()) {
            	LOGGER.log(Level.SEVERE, "Request URI contains path traversal vector ../ . Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
            	throw new APIValidationException(APIValidationErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED);
            }
        }
        
        /**
         * Path / matrix parameter protection
         */
        MatrixParamAPIProtectionRule matrixParamRule = defaultProtectionRule.getMatrixParamProtectionRule();
        // Path and matrix parameters are rejected only when the default rule is present and
        // enabled. Otherwise they pass through to the API lookup.
        if(matrixParamRule != null && matrixParamRule.isEnabled()) {
        	MatrixParamAPIProtectionValidator matrixParamValidator = new MatrixParamAPIProtectionValidator(matrixParamRule, request);
            if(!matrixParamValidator.checkProtection()) {
            	LOGGER.log(Level.SEVERE, "Request URI with path or matrix parameter is not allowed . Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
            	throw new APIValidationException(APIValidationErrorCode.MATRIX_PARAMETER_NOT_ALLOWED);
            }
        }
        
        /**
         * HSTS protection
         */
        HSTSAPIProtectionRule hstsProtectionRule = defaultProtectionRule.getHstsProtectionRule();
        // Besides a missing or disabled rule, a request that reports no scheme also skips the
        // transport check.
        if(hstsProtectionRule != null && hstsProtectionRule.isEnabled() && request.getScheme() != null) {
        	HSTSAPIProtectionValidator hstsApiValidator = new HSTSAPIProtectionValidator(hstsProtectionRule, request);
            if(!hstsApiValidator.checkProtection()) {
            	LOGGER.log(Level.SEVERE, "Insecure transport. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
            	throw new APIValidationException(APIValidationErrorCode.INSECURE_TRANSPORT);
            }
        }
        
        /**
         * HTTP Method protection
         */
        HttpMethodProtectionRule methodRule = defaultProtectionRule.getMethodProtectionRule();
        // The method check runs before the API lookup, so a disallowed method is refused even for
        // a path that has a configured API.
        if(methodRule != null && methodRule.isEnabled()) {
        	HttpMethodProtectionValidator validator = new HttpMethodProtectionValidator(methodRule, request);
            if(!validator.checkProtection()) {
            	LOGGER.log(Level.SEVERE, "Invalid method. Http API : {0}, Method : {1}", new Object[] {uri, method});
            	throw new APIValidationException(APIValidationErrorCode.INVALID_METHOD);
            }
        }
    
//====================Step : 1 Pre reqeust Protection : Ends====================================================

	    this.httpAPI = (WAFAppHttpAPI)this.httpAPIConfiguration.getAPI(this.inputAPIDefinition);
	    // The transaction and the definition are linked to the resolved API only when the
	    // configuration finds one for this request; without one the request is refused.
	    if(this.httpAPI != null) {
			// The transaction object comes from getInstance. The matched API and the current
			// request are recorded on it before any per-API rule runs.
			WAFAPITransaction wafapiTransaction = WAFAPITransaction.getInstance();
			wafapiTransaction.setCurrentAppAPI(this.httpAPI);
			wafapiTransaction.setCurrentRequest(this.inputAPIDefinition);
			this.inputAPIDefinition.setAppAPI(this.httpAPI);
		}
	    else {
	    	throw new APIValidationException(APIValidationErrorCode.API_NOT_FOUND);
	    }
	    
//====================Step : 2 Enhanced domain validation starts==============================================
	    Rule domainRule = this.httpAPI.getDomainRule();
	    // The domain rule belongs to the API. When the API has none, any server name is accepted.
	    if(domainRule != null) 
	    {
	    	String domainValue = request.getServerName();
	    	ValidationResult result;
			try 
			{
				// The server name is matched against the rule. A parse failure becomes an
				// APIParseException and a validator error becomes DOMAIN_VALIDATION_FAILED. A run
				// that completes but does not match is a third, separate outcome, INVALID_DOMAIN.
				result = Validator.validate(domainRule, domainValue);
			} 
			catch (ParseException e) 
			{
				LOGGER.log(Level.SEVERE, "Domain parsing failed. Http API : {0}, Method : {1}, Domain: {2}", new Object[] {uri, method, domainValue});
				throw new APIParseException(ParseErrorCode.DOMAIN_PARSING_FAILED, e);
			} 
			catch (ValidationException e) 
			{
				LOGGER.log(Level.SEVERE, "Domain validation failed. Http API : {0}, Method : {1}, Domain: {2}", new Object[] {uri, method, domainValue});
				throw new APIValidationException(APIValidationErrorCode.DOMAIN_VALIDATION_FAILED, e);
			} 
			if(!result.isMatched()) 
			{
				LOGGER.log(Level.SEVERE, "Invalid domain value is passed. Http API : {0}, Method : {1}, Domain: {2}", new Object[] {uri, method, domainValue});
				throw new APIValidationException(APIValidationErrorCode.INVALID_DOMAIN);
			}					
	    }
//====================Step : 2 Enhanced domain validation ends=========================================================

//====================Step : 3 Remote IP Validation starts=========================================================

	    RemoteIPProtectionRule remoteIpProtectionRule = this.httpAPI.getRemoteIPProtectionRule();
	    // The API's own remote IP rule takes precedence, and the default rule is used only when
	    // the API defines none. For example, an API with no rule, combined with an enabled default
	    // rule, gets the default check. An API rule that is present but disabled turns the check
	    // off, even when the default rule is enabled.
	    if(remoteIpProtectionRule == null) {
	    	remoteIpProtectionRule = defaultProtectionRule.getRemoteIpProtectionRule();
		}
	    if(remoteIpProtectionRule != null && remoteIpProtectionRule.isEnabled())
	    {
	    	RemoteIPProtectionValidator remoteIpValidator = new RemoteIPProtectionValidator(remoteIpProtectionRule, request);
	        if(!remoteIpValidator.checkProtection()) {
	        	LOGGER.log(Level.SEVERE, "Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}", new Object[] {uri, method, remoteIP});
	        	throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
	        }
	    }
	    
//====================Step : 3 Remote IP Validation ends===========================================================

//====================Step : 4 Determine Exact Content Length Starts===============================================
	    
	    HttpRequestHeaderValidator requestHeaderValidator = null;
	    // Content length is checked when either the API or the agent defines a content length
	    // header. The validator built here is kept so that step 12 can reuse it instead of
	    // building a second one.
	    if(
	        (this.httpAPI.getContentLengthRequestHeader() != null) || (agentProxy.getDefaultContentLengthHeader() != null)
	      ) 
	    {
	       requestHeaderValidator = new HttpRequestHeaderValidator(agentProxy, request, httpAPI);
	       requestHeaderValidator.validatingContentLengthRequestHeader();
	    }
	    
//====================Step : 4 Determine Exact Content Length Ends=================================================

//====================Step : 5 Find XML and JSON validation =======================================================

	    RequestBodyValidation requestBodyValidation = null;
	    // When the API asks for its body to be validated last, both parse and validate are skipped
	    // here. In that case the later body step calls only validate, after the authorization and
	    // cache steps. Otherwise the body is parsed and validated now, before authentication.
	    if(agentProxy.isBodyValidationEnabled()) {
	    	requestBodyValidation = new RequestBodyValidation(agentProxy, this.httpAPI, request);
	    	if(!requestBodyValidation.validateBodyLast()){
	    		requestBodyValidation.parse();
	    		requestBodyValidation.validate();
	    	}
	    }
	    	    
//====================Step : 5 Find XML and JSON validation Ends===================================================
        
//====================Step : 6 Authentication rule validation ======================================================

	    AuthenticationRule authenticationRule = this.httpAPI.getAuthenticationRule();
	    // Authentication runs only when the API's rule is present and enabled. A parse failure is
	    // reported as a request parsing error, not as an authentication error.
	    if(authenticationRule != null && authenticationRule.isEnabled()) {
		    ValidationResult result;
		    try {
		    	AuthenticationValidator authenticationValidator = new AuthenticationValidator(authenticationRule, request);
				authenticationValidator.validate();
				result = authenticationValidator.getResult();
			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE, "Http Request parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
				throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
			}
		    catch (ValidationException e) {
		    	LOGGER.log(Level.SEVERE, "Authentication. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
				throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED, e);
			} 
		    // A validator that completes without an exception can still report no match. That
		    // outcome is also treated as an authentication failure.
		    if(!result.isMatched()) {
		    	LOGGER.log(Level.SEVERE, "Authentication Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
		    	throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED);
		    }		    
	    }
//====================Step : 6 Authentication rule validation Ends=================================================

//====================Step : 7 CSRF rule validation Starts ================================================================

	    CSRFProtectionRule csrfRule = this.httpAPI.getCSRFfProtectionRule();
        // The failure log includes the rule's client ID name and verification ID name, which helps
        // tell which token pair was checked.
        if(csrfRule != null && csrfRule.isEnabled()) {
        	CSRFProtectionValidator csrfProtection = new CSRFProtectionValidator(csrfRule, request);
	        if(!csrfProtection.checkProtection()) {
	        	LOGGER.log(Level.SEVERE, "CSRF Protection Check Failed. Http API : {0}, Method : {1}, Remote IP : {2}, Client ID Name: {3}, Verification ID Name: {4}"
	        			, new Object[] {request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfRule.getClientIDName(), csrfRule.getVerificationIDName()});
	        	throw new APIValidationException(APIValidationErrorCode.CSRF_PROTECTION_VALIDATION_FAILED);
	        }
        }
 //====================Step : 7 CSRF rule validation Ends ================================================================

 //====================Step : 8 Setting x-frame header rule validation Starts ================================================================
        FramingProtectionRule framingProtectionRule = this.httpAPI.getFramingProtectionRule();
        // Unlike the earlier steps, a false result from checkProtection here does not stop
        // validation. This step only applies the framing rule for the request.
        if(framingProtectionRule != null && framingProtectionRule.isEnabled())        
        {
        	FramingProtectionValidator protection = new FramingProtectionValidator(framingProtectionRule, request);
        	protection.checkProtection();
        }
 //====================Step : 8 Setting x-frame header rule validation Ends ================================================================

        
 //====================Step : 9 CORS rule validation Starts ================================================================

        CORSAPIProtectionRule corsRule = this.httpAPI.getCORSProtectionRule();
        // The CORS check's boolean result is not tested. What ends this step early is the state of
        // the response afterwards.
        if(corsRule != null && corsRule.isEnabled()) {
        	CORSAPIProtectionValidator protection = new CORSAPIProtectionValidator(corsRule, request);
        	
            protection.checkProtection();
            // Once the response is committed, validate returns without running the remaining
            // steps. Those include the secure headers, authorization, body, CAPTCHA, header, query
            // parameter and cookie checks.
            if(request.getResponse().isCommitted()) {
            	return;
            }
        }
   	
 //====================Step : 9 CORS rule validation Ends ===================================================================
    
 //====================Step : 10 Setting Secure response headers rule Starts=====================================================

        Map<String, String> safeHeaders = this.httpAPI.getSecureResponseHeaders();
        // Headers are set only when the API configures a map. An empty map sets nothing.
        if (safeHeaders != null) {
            for(Map.Entry<String, String> header : safeHeaders.entrySet()) {
                request.getResponse().setHeader(header.getKey(),header.getValue());
            }
        }
        
 //====================Step : 10 Setting Secure response headers rule Ends=======================================================

 //====================Step : 11 Authorization rule validation Starts=====================================================

	    AuthorizationRule authorizationRule = this.httpAPI.getAuthorizationRule();
	    // Unlike the other per-API rules, authorization has no enabled flag check and runs
	    // whenever the rule is present. Its error mapping follows the same pattern as
	    // authentication.
	    if(authorizationRule != null) {
		    ValidationResult result;
		    try {
		    	AuthorizationValidator authorizationValidator = new AuthorizationValidator(authorizationRule, request);
		    	authorizationValidator.validate();
				result = authorizationValidator.getResult();
			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE, "Http Request parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP} );
				throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
			} 
		    catch (ValidationException e) {
		    	LOGGER.log(Level.SEVERE, "Authorization Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
				throw new APIValidationException(APIValidationErrorCode.AUTHORIZATION_FAILED, e);
			} 
		    if(!result.isMatched()) {
		    	LOGGER.log(Level.SEVERE, "Authorization Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
		    	throw new APIValidationException(APIValidationErrorCode.AUTHORIZATION_FAILED);
		    }		    
	    }

 //====================Step : 11  Http Cache rule validation Starts=====================================================

        HttpCacheProtectionRule httpCacheControlRule = this.httpAPI.getHttpCacheProtectionRule();
        // Like framing, the cache step ignores the result of checkProtection, and it never stops
        // validation.
        if(httpCacheControlRule != null && httpCacheControlRule.isEnabled()) {
        	HttpCacheProtectionValidator httpCacheControlValidator = new HttpCacheProtectionValidator(httpCacheControlRule, request) ;
        	httpCacheControlValidator.checkProtection();
        }

 //====================Step : 11  Http Cache rule validation Ends=====================================================

	    
//====================Step : Body Validation Starts===============================================

	    if(agentProxy.isBodyValidationEnabled() && requestBodyValidation.validateBodyLast()) {
	    	// For multipart bodies, the multipart fields are first checked as request parameters.
	    	// Each list is copied into an array because HttpRequestParamValidator takes a map of
	    	// String arrays, the same shape as request.getParameterMap. For example, a field
	    	// mapped to the list [a, b] becomes the array {a, b}. A null multipart map yields an
	    	// empty map, so the parameter validator sees no fields.
	    	if(requestBodyValidation.isMultiPartParamValidation()) {
	    		Map<String,List<String>> multiPartParamMap = this.inputAPIDefinition.getMultiPartParam();
	    		Map<String,String[]> multiPartParamValueAsArrayMap = new HashMap<>();
	    		if(multiPartParamMap!=null){
		    		for(Map.Entry<String, List<String>> entry: multiPartParamMap.entrySet()){
		    			multiPartParamValueAsArrayMap.put(entry.getKey(),entry.getValue().toArray(new String[0]));
		    		}
	    		}
	    		HttpRequestParamValidator requestParamValidator = new HttpRequestParamValidator(agentProxy, request, this.httpAPI, multiPartParamValueAsArrayMap);
    	        requestParamValidator.validate();
	    	}
	    	requestBodyValidation.validate();
	    }

//====================Step : Body Validation Ends==== ===========================================

//====================Step : HIP verification starts==============================================

	    boolean hipVerificationSuccess = true;
	    // CAPTCHA verification runs only when the request carries a captcha_digest parameter. The
	    // rule is taken from the API without a null or enabled check.
	    if(request.getParameter("captcha_digest") != null) {
	        CaptchaProtectionRule captchaProtectionRule = this.httpAPI.getCaptchaProtectionRule();
	        CaptchaProtectionValidator captchaProtectionValidator = new CaptchaProtectionValidator(captchaProtectionRule, request);
	        if(!captchaProtectionValidator.checkProtection()) {
	        	LOGGER.log(Level.SEVERE, "CAPTCHA Protection Check Failed. Http API : {0}, Method : {1}, Remote IP : {2}, Provider Name: {3}"
	        			, new Object[] {request.getPath(), request.getMethod(), request.getRemoteAddr(), captchaProtectionRule.getCaptchaProviderName()});
	        	throw new APIValidationException(APIValidationErrorCode.CAPTCHA_PROTECTION_VALIDATION_FAILED);
	        }
	        // hipVerificationSuccess is always true at this point, because a failed check has
	        // already thrown. The definition is therefore marked as verified only after a passing
	        // check.
	        this.inputAPIDefinition.setHIPVerified(hipVerificationSuccess);
	    }
//====================Step : HIP verification ends==============================================

	    
//====================Step : 12 Header Parameter Validation Starts==============================================

	    if(agentProxy.isHeaderValidationEnabled()) {
	    	// Reuses the validator from step 4 when content length was checked there. Otherwise it
	    	// builds one now.
	    	if(requestHeaderValidator == null) {
	    		requestHeaderValidator = new HttpRequestHeaderValidator(agentProxy, request, this.httpAPI);
			}
	    	requestHeaderValidator.validate();
	    }
	    
//====================Step : 12 Header Parameter Validation Ends================================================

//====================Step : 13 Query Parameter Validation Starts============================================
	    HttpRequestParamValidator requestParamValidator = new HttpRequestParamValidator(agentProxy, request, this.httpAPI, request.getParameterMap());
        requestParamValidator.validate();
	    
//====================Step : 13 Query Parameter Validation Ends==============================================
        
//====================Step : 14 Cookie Validation Starts====================================
	    
	    if(agentProxy.isCookieValidationEnabled()) {
	    	// Cookie validation is the last step and runs only when the agent enables it.
	    	HttpRequestCookieValidator requestCookieValidator = new HttpRequestCookieValidator(agentProxy, request, this.httpAPI);
	    	requestCookieValidator.validate();
	    }
	    
//====================Step : 14 Cookie Validation Ends======================================
	}
}
