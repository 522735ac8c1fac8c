/*
 * Sets the CSP frame-ancestors header from a list of allowed origins. The list comes from a
 * request parameter, or else from a cookie. The chosen source is first checked by the base class's
 * param or cookie validator, and a missing or invalid value throws. The list is split on "|" and
 * joined with spaces into the header value. When the list came from the parameter, it is also
 * stored in the origin cookie for later requests. Every request that passes these checks returns
 * true.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.HttpSetCookie;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FramingProtectionValidator extends APIProtectionValidator
{
	private static final Logger LOGGER = Logger.getLogger(FramingProtectionValidator.class.getName());
	private static final String CSP_HEADER_NAME = "Content-Security-Policy";
	private static final String CSP_HEADER_VALUE_FRAME_ANCESTOR = "frame-ancestors";
	private static final String SET_COOKIE = "Set-Cookie";
	private FramingProtectionRule config;
	private HttpRequestDefinition request;
	private HttpAPIDefinition api;
	
	public FramingProtectionValidator(FramingProtectionRule config, HttpRequestDefinition apiDefinition) 
	{
		super(config, apiDefinition);
		this.config = config;
		this.request = apiDefinition;
		this.api = (HttpAPIDefinition) apiDefinition;
	}

	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException
	{
		// Records that the origins came from the cookie, so the cookie is not sent again.
		boolean isCookie = false;
		String originPramName = config.getOriginParamName();
		String frameOrigin = request.getParameter(originPramName);
		if(frameOrigin == null)
		{
			frameOrigin = request.getCookie(config.getOriginCookieName());
			// With neither the parameter nor the cookie present, the error code is
			// INVALID_ORIGIN_PARAM.
			if(frameOrigin == null)
			{
				LOGGER.log(Level.SEVERE, "Rule for origin parameter not found."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), originPramName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_PARAM);
			}
			boolean cookieResult = false;
			try
			{
				cookieResult = validateAPIProtectionCookie(config.getOriginCookieName(), frameOrigin, api);
			}
			catch(ParseException e)
			{
				LOGGER.log(Level.SEVERE, "Exception while parsing the origin cookie."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), config.getOriginCookieName()});
				throw new APIParseException(ParseErrorCode.REQUEST_COOKIE_PARSING_FAILED, e);
			}
			catch(ValidationException e)
			{
				LOGGER.log(Level.SEVERE, "Exception while validating the origin cookie."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), config.getOriginCookieName()});
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_COOKIE, e);
			}
			if(!cookieResult)
			{
				LOGGER.log(Level.SEVERE, "Invalid Origin cookie."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), config.getOriginCookieName()});
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_COOKIE);
			}
			isCookie = true;
		}
		else
		{
			boolean paramResult = false;
			try
			{
				paramResult = validateAPIProtectionParam(originPramName, frameOrigin, api);
			}
			catch(ParseException e)
			{
				LOGGER.log(Level.SEVERE, "Exception while parsing the origin parameter."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), originPramName});
				throw new APIParseException(ParseErrorCode.REQUEST_PARAMETER_PARSING_FAILED, e);
			}
			catch(ValidationException e)
			{
				LOGGER.log(Level.SEVERE, "Exception while validating the origin parameter."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), originPramName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_PARAM, e);
			}
			if(!paramResult)
			{
				LOGGER.log(Level.SEVERE, "Invalid origin parameter."
						+ " Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}",
				new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), originPramName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_PARAM);
			}
		}
		String originValue = null; 
		if(frameOrigin != null)
		{
			String[] frameOriginURLs = frameOrigin.split("\\|");
			originValue = getDomainListAsString(frameOriginURLs);
		}
		// The header value is the configured default, then "'self' " when same-origin is on, then
		// the space-separated origins, joined without a separator after the default.
		String value = config.getDefaultValue();
		if(originValue != null)
		{
			if(config.isSameOrigin())
			{
				value += "'self' ";
			}
			value += originValue;
		}
		HttpResponseDefinition response = request.getResponse();
		// addHeader appends, so an existing Content-Security-Policy header on the response is not
		// replaced.
		response.addHeader(CSP_HEADER_NAME, CSP_HEADER_VALUE_FRAME_ANCESTOR+" "+value);
		if(originValue == null) {
			originValue = "";
			isCookie=false;
		}
		// Stores the space-separated origin list under the origin cookie name when the origins
		// came from the parameter.
		if(!isCookie) {
			HttpSetCookie cookie = new HttpSetCookie(config.getOriginCookieName(),originValue);
			response.addHeader(SET_COOKIE, cookie.generateCookie());
		}
		return true; 
	}
	
	/**
	 * Each entry is followed by one space, the last one included; empty entries are kept, so
	 * "a||b" becomes "a  b ".
	 */
	private String getDomainListAsString(String[] trustedDomains)
	{
		StringBuilder domainBuilder = new StringBuilder();
		for(String domain : trustedDomains)
		{
			domainBuilder.append(domain)
						 .append(" ");
		}
		return domainBuilder.toString();
	}
}
