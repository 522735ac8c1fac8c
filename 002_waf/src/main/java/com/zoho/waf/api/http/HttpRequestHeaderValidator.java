/*
 * Validates request headers against the matched HTTP API's header definitions, or the agent's
 * default headers, and throws at the first header that breaks a rule. validate walks the header
 * map and skips the Cookie header and any header already marked validated. For a defined header it
 * splits the values by the definition's separator, checks occurrence bounds and matches each piece
 * with Validator.validate. Unknown headers are learned when discovery is on; otherwise they are
 * rejected unless the agent allows extra headers. Every header that gets through is marked
 * validated on the shared request object, so a content-length accepted by
 * validatingContentLengthRequestHeader is skipped by a later validate on the same request.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRequestHeaderValidator {
	
	private static final Logger			LOGGER					= Logger.getLogger(HttpRequestHeaderValidator.class.getName());
	private WAFAgentProxy				agentProxy;
	private HttpRequestDefinition		request;
	/**
	 * The same request object viewed as HttpAPIDefinition, which carries the per-request record of
	 * headers already validated.
	 */
	private HttpAPIDefinition			apiRequest;
	private WAFAppHttpAPI				httpAPI;
	
	
	HttpRequestHeaderValidator(WAFAgentProxy agentProxy, HttpRequestDefinition request, WAFAppHttpAPI httpAPI) {
		this.agentProxy = agentProxy;
		this.request = request;
		// The request must also be an HttpAPIDefinition; otherwise this cast throws
		// ClassCastException when the validator is built.
		this.apiRequest = (HttpAPIDefinition) request;
		this.httpAPI = httpAPI;
	}
	
	void validate() throws APIValidationException, APIParseException {
		Map<String, String[]> headerMap = request.getHeaderMap();
		
		TreeSet<String> mandatoryHeader = new TreeSet<String>();
		for (Map.Entry<String, String[]> headerEntry : headerMap.entrySet()) {
			String headerName = headerEntry.getKey();
			
			// The Cookie header is left out here, since HttpRequestCookieValidator checks cookies
			// by name from getAllCookies.
			if ("Cookie".equalsIgnoreCase(headerName))
				continue;
			if (apiRequest.isValidatedHeader(headerName))
				continue;
			
			String[] headerValues = headerEntry.getValue();
			
			// The API's own definition wins; the agent's default header is the fallback for names
			// the API does not declare.
			WAFAppHttpAPIRequestHeader header = httpAPI.getRequestHeader(headerName);
			if (header == null) {
				header = agentProxy.getDefaultHeader(headerName);
			}
			if (header != null) {
				Rule headerValueRule = header.getValueRule();
				// A definition with no value rule accepts the header as is: no split, no
				// occurrence check and no mandatory count, but it is still marked validated below.
				if (headerValueRule != null) {
					int minOccurrence = header.getMinOccurrence();
					int maxOccurrence = header.getMaxOccurrence();
					String splitSeparator = header.getSplitSeparator();
					headerValues = split(headerValues, splitSeparator);
					
					int headerValueSize = headerValues.length;
					if (header.isMandatory()) {
						mandatoryHeader.add(header.getName());
					}
					
					// -1 disables a bound. Example: header lines "a" and "b,c" split on "," give
					// three values, so minOccurrence 4 fails here while maxOccurrence 3 passes.
					if (minOccurrence != -1 && headerValueSize < minOccurrence) {
						LOGGER.log(Level.SEVERE, "Header {0} has count less than minimum requirement", headerName);
						throw new APIValidationException(APIValidationErrorCode.REQUEST_HEADER_MIN_OCCURRENCE_FAILED);
					}
					
					if (maxOccurrence != -1 && headerValueSize > maxOccurrence) {
						LOGGER.log(Level.SEVERE, "Header {0} has count more than maximum requirement", headerName);
						throw new APIValidationException(APIValidationErrorCode.REQUEST_HEADER_MAX_OCCURRENCE_FAILED);
					}
					ValidationResult result;
					// Every piece must match. The first ParseException, ValidationException or
					// unmatched result stops the whole request.
					for (String headerValue : headerValues) {
						try {
							result = Validator.validate(headerValueRule, headerValue);
						} catch (ParseException e) {
							LOGGER.log(Level.SEVERE, "Request Header parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), headerName });
							throw new APIParseException(ParseErrorCode.REQUEST_HEADER_PARSING_FAILED, e);
						} catch (ValidationException e) {
							LOGGER.log(Level.SEVERE, "Request Header Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), headerName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER, e);
						}
						if (!result.isMatched()) {
							LOGGER.log(Level.SEVERE, "Invalid Request Header. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), headerName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER);
						}
					}
				}
			} else if (agentProxy.isApiDiscoveryEnabled()) {
				try {
					// Discovery builds a definition from the header's observed values and adds it
					// to the API rather than checking them.
					WAFAppHttpAPIRequestHeader learnedHeader = new WAFAppHttpAPIRequestHeader(headerName, headerValues);
					httpAPI.addRequestHeader(learnedHeader);
				} catch (RuleException e) {
					LOGGER.log(Level.SEVERE, "App Http API Header discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), headerName });
					throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
				}
			} else {
				LOGGER.log(Level.SEVERE, "Request Header protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), headerName });
				// When extra headers are allowed, the unknown header is only logged and then
				// marked validated like an accepted one.
				if (!agentProxy.isApiHttpRequestExtraHeaderAllow()) {
					throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_REQUEST_HEADER);
				}
			}
			// Reached by every header that did not throw, so a repeat call on the same request
			// skips it at the isValidatedHeader check.
			apiRequest.addValidatedHeader(headerName);
		}
		// The collected names must equal the API's mandatory set exactly. A mandatory header
		// absent from the request leaves the collected set smaller, so the check fails.
		if (!agentProxy.isApiDiscoveryEnabled()) {
			if (httpAPI.getRequestHeaderMap() != null) {
				if (httpAPI.getMandatoryRequestHeaders() != null) {
					if (!mandatoryHeader.equals(httpAPI.getMandatoryRequestHeaders())) {
						LOGGER.log(Level.SEVERE, "Mandatory request headers are missing in the request");
						throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_REQUEST_HEADER);
					}
				}
			}
		}
	}
	
	/**
	 * Checks content-length apart from the generic loop. A missing header fails only when the
	 * API's or the default definition marks it mandatory. Two or more values always fail as too
	 * many. A single value must match the definition's rule when one exists.
	 */
	void validatingContentLengthRequestHeader() throws APIParseException, APIValidationException {
		String[] headerValues = request.getHeaderMap().get("content-length");
		WAFAppHttpAPIRequestHeader header = httpAPI.getContentLengthRequestHeader();
		if (header == null) {
			header = agentProxy.getDefaultContentLengthHeader();
		}
		if (headerValues == null) {
			if (header != null && header.isMandatory()) {
				LOGGER.log(Level.SEVERE, "Content Length Request Header is mandatory for this request: {0}", request.getPath());
				throw new APIValidationException(APIValidationErrorCode.REQUEST_HEADER_MIN_OCCURRENCE_FAILED);
			}
		} else {
			// A repeated content-length is rejected even when no definition exists for it.
			if (headerValues.length > 1) {
				LOGGER.log(Level.SEVERE, "Content Length Request Header has more than one occurrence. Request Header Length: {0}", headerValues.length);
				throw new APIValidationException(APIValidationErrorCode.REQUEST_HEADER_MAX_OCCURRENCE_FAILED);
			} else if (header != null) {
				Rule headerValueRule = header.getValueRule();
				if (headerValueRule != null) {
					
					
					ValidationResult result;
					try {
						result = Validator.validate(headerValueRule, headerValues[0]);
					} catch (ParseException e) {
						LOGGER.log(Level.SEVERE, "Request Header parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), "content-length" });
						throw new APIParseException(ParseErrorCode.REQUEST_HEADER_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE, "Request Header Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), "content-length" });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER, e);
					}
					if (!result.isMatched()) {
						LOGGER.log(Level.SEVERE, "Invalid Request Header. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), "content-length" });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER);
					}
					// Marked only after a rule match. With no definition or no rule, the header
					// stays unvalidated and is left for validate to handle.
					apiRequest.addValidatedHeader("content-length");
				
				}
			}
		}
	}
	
	/**
	 * To split the header value on Separator
	 * @param componentValues
	 * @param delimiter
	 * @return transformedComponentValues
	 */
	private String[] split(String[] componentValues, String delimiter) {
		// With a null delimiter the input array itself is returned. Otherwise the pieces
		// StringUtil.splitToList yields for each value are appended in order, so ["a,b", "c"] with
		// "," becomes three entries.
		List<String> transformedComponentValues = new ArrayList<String>();
		if (delimiter != null) {
			for (String componentValue : componentValues) {
				transformedComponentValues.addAll(StringUtil.splitToList(delimiter, componentValue));
			}
			return transformedComponentValues.toArray(new String[transformedComponentValues.size()]);
		}
		return (componentValues);
	}
}
