/*
 * Validates request parameters from a caller-supplied map against the matched HTTP API's parameter
 * definitions, or the agent's default parameter of the same name. Parameters already marked
 * validated on the request are skipped. For a defined parameter with a value rule, the values are
 * split, checked against occurrence bounds and matched one by one with Validator.validate. Unknown
 * parameters are learned into the API with discovery on and rejected with it off, and the
 * mandatory names seen must then equal the API's mandatory set. The first failure throws and ends
 * validation.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRequestParamValidator extends HttpRequestComponentValidator {
	
	private static final Logger	LOGGER			= Logger.getLogger(HttpRequestParamValidator.class.getName());
	/**
	 * The parameters to check are given by the caller rather than read from the request here, so
	 * the caller decides which parameter set this instance covers.
	 */
	private Map<String, String[]> parameterMap;
	
	HttpRequestParamValidator(WAFAgentProxy agentProxy, HttpRequestDefinition request, WAFAppHttpAPI httpAPI, Map<String, String[]> parameterMap) {
		super(agentProxy, request, httpAPI);
		this.parameterMap = parameterMap;
	}
	
	@Override
	void validate() throws APIValidationException, APIParseException {
		TreeSet<String> mandatoryParam = new TreeSet<String>();
		for (Map.Entry<String, String[]> paramEntry : parameterMap.entrySet()) {
			String paramName = paramEntry.getKey();
			String[] paramValues = paramEntry.getValue();
			
			if (apiRequest.isValidatedParam(paramName)) {
				continue;
			}
			
			// The API's definition takes priority; the agent default is consulted only when the
			// API has none for this name.
			WAFAppHttpAPIParam param = httpAPI.getParam(paramName);
			if (param == null) {
				param = agentProxy.getDefaultParameter(paramName);
			}
			if (param != null) {
				Rule paramValueRule = param.getValueRule();
				
				// Without a value rule the parameter is accepted unchecked and does not count
				// toward the mandatory names.
				if (paramValueRule != null) {
					int minOccurrence = param.getMinOccurrence();
					int maxOccurrence = param.getMaxOccurrence();
					String splitSeparator = param.getSplitSeparator();
					paramValues = split(paramValues, splitSeparator);
					int paramValueSize = paramValues.length;
					
					if (param.isMandatory()) {
						mandatoryParam.add(param.getName());
					}
					// -1 means unbounded. Example: "x" sent twice with maxOccurrence 1 passes this
					// lower check, but its count of 2 fails the upper check below.
					if (minOccurrence != -1 && paramValueSize < minOccurrence) {
						LOGGER.log(Level.SEVERE, "Parameter {0} has count less than minimum requirement", paramName);
						throw new APIValidationException(APIValidationErrorCode.PARAMETER_MIN_OCCURRENCE_FAILED);
					}
					if (maxOccurrence != -1 && paramValueSize > maxOccurrence) {
						LOGGER.log(Level.SEVERE, "Parameter {0} has count more than maximum requirement", paramName);
						throw new APIValidationException(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED);
					}
					
					
					ValidationResult result;
					// Each split value must both parse and match; a parse error, a validation
					// error and a non-match each map to their own error code.
					for (String paramValue : paramValues) {
						try {
							result = Validator.validate(paramValueRule, paramValue);
						} catch (ParseException e) {
							LOGGER.log(Level.SEVERE, "Parameter Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), paramName });
							throw new APIParseException(ParseErrorCode.REQUEST_PARAMETER_PARSING_FAILED, e);
						} catch (ValidationException e) {
							LOGGER.log(Level.SEVERE, "Parameter Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), paramName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, e);
						}
						if (!result.isMatched()) {
							LOGGER.log(Level.SEVERE, "Invalid Parameter. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), paramName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER);
						}
					}
				}
			} else if (agentProxy.isApiDiscoveryEnabled()) {
				try {
					// The learned definition is built from the raw, unsplit values as received.
					WAFAppHttpAPIParam learnedParam = new WAFAppHttpAPIParam(paramName, paramValues);
					httpAPI.addParam(learnedParam);
				} catch (RuleException e) {
					LOGGER.log(Level.SEVERE, "App Http API Param discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), paramName });
					throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
				}
			} else {
				LOGGER.log(Level.SEVERE, "Parameter protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr(), paramName });
				throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER);
			}
		}
		
		// With discovery off, the sorted set of mandatory names met must equal the API's mandatory
		// set. Example: required {id, page} with only id sent gives {id}, so the request fails.
		if (!agentProxy.isApiDiscoveryEnabled()) {
			if (httpAPI.getParamMap() != null) {
				if (httpAPI.getMandatoryParams() != null) {
					if (!mandatoryParam.equals(httpAPI.getMandatoryParams())) {
						LOGGER.log(Level.SEVERE, "Mandatory parameter is missing in the request");
						throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
					}
				}
			}
		}
	}
}
