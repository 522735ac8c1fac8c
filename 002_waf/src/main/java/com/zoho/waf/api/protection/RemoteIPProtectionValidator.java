/*
 * Checks a request's remote address against a RemoteIPProtectionRule in a fixed order: Tor
 * address, internal only, trusted only, then the optional nested IP rule. Each failed flag check
 * logs the API path, method and address and throws an APIValidationException. If every enabled
 * check passes and there is no nested rule, the request is allowed.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteIPProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(RemoteIPProtectionValidator.class.getName());
	private RemoteIPProtectionRule config;
	private HttpRequestDefinition request;

	public RemoteIPProtectionValidator(RemoteIPProtectionRule config, HttpRequestDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
		this.request = apiDefinition;
	}

	@Override
	public boolean checkProtection() throws APIParseException, APIValidationException {

		String remoteIP = request.getRemoteAddr();
		String uri = request.getPath();
		String method = request.getMethod();
		
		// A failure of the Tor lookup itself is only logged, so the request goes on to the
		// remaining checks instead of being blocked.
		if(config.isBlockTorAccess()) {
			try {
				if(WAFAgentProxy.getInstance().isTorIp(remoteIP)) {
					LOGGER.log(Level.SEVERE, "API via tor access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
					throw new APIValidationException(APIValidationErrorCode.TOR_ACCESS_NOT_ALLOWED);
				}
			} catch (WAFAgentException e) {
				LOGGER.log(Level.SEVERE, "Exception occured while testing for TOR IP",e);
			}
		}
		// A single IP object serves both the internal and trusted checks and the nested rule
		// match.
		IP ip = new IP(remoteIP);
		if(config.isInternal()) {
			if(!ip.isInternal()) {
				LOGGER.log(Level.SEVERE, "External Ips are not allowed ,Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
				throw new APIValidationException(APIValidationErrorCode.EXTERNAL_IP_NOT_ALLOWED);
			}
		}
		if(config.isTrusted()) {
			if(!ip.isTrusted()) {
				LOGGER.log(Level.SEVERE, "Untrusted Ips are not allowed ,Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {uri, method, remoteIP});
				throw new APIValidationException(APIValidationErrorCode.UNTRUSTED_IP_NOT_ALLOWED);
			}
		}
		
		Rule remoteIpRule = config.getRemoteIPRule();
		if (remoteIpRule != null) {
			try {
				// Here the nested rule decides the result: an address that does not match returns
				// false instead of throwing, unlike the flag checks above.
				return Validator.validate(remoteIpRule, ip).isMatched();
			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE,"Remote IP parsing failed with exception. Http API : {0}, Method : {1}, Remote-IP: {2}, exception {3}",new Object[] {uri, method, remoteIP,e});
				// A parse failure keeps the original exception as its cause, while a validation
				// failure below is reported by error code alone.
				throw new APIParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, e);
			} catch (ValidationException e) {
				LOGGER.log(Level.SEVERE,"Remote IP validation failed with exception. Http API : {0}, Method : {1}, Remote-IP: {2}, exception {3}",new Object[] {uri, method, remoteIP,e});
				throw new APIValidationException(APIValidationErrorCode.REMOTE_IP_VALIDATION_FAILED);
			}
		}
		return true;
	}

}
