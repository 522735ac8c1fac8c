/*
 * Enforces a double-submit CSRF check: a client token held in a cookie must match a verification
 * value sent as a request parameter or header. Both values first go through the base class's
 * cookie, param and header validators, and any failure is logged and turned into an API exception.
 * When the rule asks for a user session, the token must also equal one derived from the session
 * ticket. That derived token is cached across all instances by ticket. The same derivation
 * supplies the cookie issued to web read requests that arrive without one.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.HttpSetCookie;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.EncryptUtil;
import com.zoho.waf.util.cache.CacheManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSRFProtectionValidator extends APIProtectionValidator
{
	private static final Logger LOGGER = Logger.getLogger(CSRFProtectionValidator.class.getName()); 
	private static final String SET_COOKIE = "Set-Cookie";
	// Shared by the requests' threads; a token is derived again from its ticket once its entry expires
	private static final Map<String, String> CSRF_TOKEN_CACHE = CacheManager.<String, String>createCacheWithAccessExpiry("csrfTokenCache", 1, TimeUnit.HOURS).asMap();
	private HttpRequestDefinition request;
	private HttpAPIDefinition api;
	private CSRFProtectionRule csrfProtectionConfig;
	
	public CSRFProtectionValidator(CSRFProtectionRule config, HttpRequestDefinition apiDefinition) 
	{
		super(config, apiDefinition);
		csrfProtectionConfig = config;
		request = apiDefinition;
		// Keeps the same request object under a second type; construction fails with
		// ClassCastException if it is not an HttpAPIDefinition.
		api = (HttpAPIDefinition)apiDefinition;
	}

	/**
	 * Returns true only when the cookie and the submitted value match (and match the session token
	 * when required). A mismatch returns false, while a missing or malformed input throws.
	 */
	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException
	{
		String clientIdName = csrfProtectionConfig.getClientIDName();
		String clientID = request.getCookie(clientIdName);
		if(clientID == null)
		{
			// A missing cookie is rejected on every write API and on every non-web API; only a web
			// read can go on without one.
			if(api.isWriteAPI() || !api.isWebHttpAPI())
			{
				LOGGER.log(Level.SEVERE, "CSRF Client Token not found."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Client ID Name: {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfProtectionConfig.getClientIDName()});
				throw new APIValidationException(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND);
			}
			else
			{
				// A read without the client token is issued one and passes
				setCSRFToken();
				// The early return skips the verification-value check entirely for this request.
				return true;
			}
		}
		else
		{
			boolean cookieResult = false;
			try
			{
				cookieResult = validateAPIProtectionCookie(clientIdName, clientID, api);
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception while validating CSRF cookie."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), clientIdName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_COOKIE, ex);
			}
			if(!cookieResult)
			{
				LOGGER.log(Level.SEVERE, "Invalid CSRF cookie."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), clientIdName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_COOKIE);
			}
		}
		String csrfComponentName = csrfProtectionConfig.getVerificationIDName();
		// The parameter wins; the header is read only when no parameter of that name exists.
		String value = request.getParameter(csrfComponentName);
		if(value == null)
		{
			value = request.getHeader(csrfComponentName);
			if(value == null)
			{
				LOGGER.log(Level.SEVERE, "CSRF Verification Token not found."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Verification ID Name: {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIValidationException(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND);
			}
			boolean headerResult = false;
			try
			{
				headerResult = validateAPIProtectionHeader(csrfComponentName, value, api);
			}
			catch(ParseException ex)
			{
				LOGGER.log(Level.SEVERE, "Exception while parsing CSRF header."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Header : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIParseException(ParseErrorCode.REQUEST_HEADER_PARSING_FAILED, ex);
			}
			catch(ValidationException ex)
			{
				LOGGER.log(Level.SEVERE, "Exception while validating CSRF header."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Header : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_HEADER, ex);
			}
			if(!headerResult)
			{
				LOGGER.log(Level.SEVERE, "Invalid CSRF header."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Header : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_HEADER);
			}
		}
		else
		{
			// A parameter that also appears literally in the query string is refused, so the value
			// must come from the body. Example: name "csrf", value "abc", query "x=1&csrf=abc"
			// contains "csrf=abc" and is rejected.
			String queryString = request.getQueryString();
			if(queryString != null)
			{
				String param = csrfComponentName+"="+value;
				if(queryString.contains(param))
				{
					LOGGER.log(Level.SEVERE, "CSRF Verification Token is not allowed to sent in query string."
							+ " Http API : {0}, Method : {1}, Remote IP : {2}, Verification ID Name: {3}",
							new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
					throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_TOKEN);
				}
			}
			boolean paramResult = false;
			try
			{
				paramResult = validateAPIProtectionParam(csrfComponentName, value, api);
			}
			catch(ParseException ex)
			{
				LOGGER.log(Level.SEVERE, "Exception while parsing csrf param."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Param : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIParseException(ParseErrorCode.REQUEST_PARAMETER_PARSING_FAILED, ex);
			}
			catch(ValidationException ex)
			{
				LOGGER.log(Level.SEVERE, "Excpetion while validating csrf param."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Param : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_PARAM, ex);
			}
			if(!paramResult)
			{
				LOGGER.log(Level.SEVERE, "Invalid csrf param."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Param : {3}",
						new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), csrfComponentName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_PARAM);
			}
		}
		// The comparison is exact and case-sensitive. In session mode a request without a session
		// token gets null from getUserSessionCSRFToken, so equals fails and false is returned.
		if(clientID.equals(value))
		{
			if(csrfProtectionConfig.isUserSession())
			{
				String userSessionCSRFToken = getUserSessionCSRFToken();
				if(clientID.equals(userSessionCSRFToken))
				{
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Issues the client-token cookie on the response; the cookie's attributes are whatever
	 * HttpSetCookie.generateCookie produces.
	 */
	private void setCSRFToken()
	{
		HttpResponseDefinition response = request.getResponse();
		HttpSetCookie cookie = new HttpSetCookie(csrfProtectionConfig.getClientIDName(), getCSRFToken());
		response.addHeader(SET_COOKIE, cookie.generateCookie());
	}
	
	/**
	 * Prefers the session-derived token so a later session check can match; without a session it
	 * falls back to a random UUID.
	 */
	private String getCSRFToken()
	{
		String csrfToken = getUserSessionCSRFToken();
		if(csrfToken == null)
		{
			csrfToken = UUID.randomUUID().toString();
		}
		return csrfToken;
	}
	
	/**
	 * Only a SessionToken with a non-null value yields a token; everything else returns null. The
	 * principal is cast to UserPrincipal, and its registration time, turned into a string, is the
	 * salt.
	 */
	private String getUserSessionCSRFToken()
	{
		Token token = api.getAuthenticatedToken();
		if(token != null && token instanceof SessionToken)
		{
			String ticket = token.getValue();
			if(ticket != null)
			{
				String csrfToken = CSRF_TOKEN_CACHE.get(ticket);
				// The lookup and the put are separate steps, so two threads missing together both
				// derive a token and the later put stays.
				if(csrfToken == null)
				{
					UserPrincipal principal = (UserPrincipal) api.getRemoteUserPrincipal();
					csrfToken = generateCSRFToken(ticket, principal.getUserRegisteredTime()+"");
					CSRF_TOKEN_CACHE.put(ticket, csrfToken);
				}
				return csrfToken;
			}
		}
		return null;
	}
	
	private String generateCSRFToken(String ticket, String salt)
	{
		// The server name is part of the input, so the same ticket seen under another host name
		// gives a different input.
		String password = ticket+":"+request.getServerName();
		return EncryptUtil.encrypt(password, salt);
	}
}
