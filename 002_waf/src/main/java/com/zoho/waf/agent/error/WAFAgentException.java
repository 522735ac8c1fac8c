/*
 * Defines the agent's failure type and the error codes it carries; each code supplies an HTTP
 * status, a message and a localized message through the ErrorCode interface. Callers choose a code
 * and, optionally, a cause, and GeneralException receives both.
 */
package com.zoho.waf.agent.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * An exception arises at the WAF agent library operations which can be either technical failure or usage issue.
 *
 */
public class WAFAgentException extends GeneralException {

	/**
     * Represents different WAF Agent errors.
     */
	public enum WAFAgentErrorCode implements ErrorCode {

		/**
		 * Each constant passes only its message text, which for most constants matches the
		 * constant name; APP_API_PROTECTION_INITLIZATION_FAILED carries the text
		 * APP_API_PROTECTION_INITIALIZATION_FAILED, which is spelt differently from its name.
		 */
		PORTAL_NOT_CONFIGURED("PORTAL_NOT_CONFIGURED"),
		CONFIGURATION_INITIALISATION_FAILED("CONFIGURATION_INITIALISATION_FAILED"),
		AGENT_INITIALISATION_FAILED("AGENT_INITIALISATION_FAILED"),
		AGENT_NOT_INITIALIZED("AGENT_NOT_INITIALIZED"),
		AGENT_ALREADY_INITIALIZED("AGENT_ALREADY_INITIALIZED"),
		AGENT_NOT_CONFIGURED("AGENT_NOT_CONFIGURED"),
		AGENT_PACKAGES_INITIALISATION_FAILED("AGENT_PACKAGES_INITIALISATION_FAILED"),
		AGENT_V0_INITIALISATION_FAILED("AGENT_V0_INITIALISATION_FAILED"),
		AGENT_V0_NOT_INITIALIZED("AGENT_V0_NOT_INITIALIZED"),
        APP_INITIALIZATION_FAILED("APP_INITIALIZATION_FAILED"),
        APP_NOT_CONFIGURED("APP_NOT_CONFIGURED"),
        APP_API_INITIALIZATION_FAILED("APP_API_INITIALIZATION_FAILED"),
        APP_AUTH_PROVIDER_INITIALIZATION_FAILED("APP_AUTH_PROVIDER_INITIALIZATION_FAILED"),
        APP_API_NOTIFICATION_FAILED("APP_API_NOTIFICATION_FAILED"),
        APP_API_LOCAL_CACHE_FAILED("APP_API_LOCAL_CACHE_FAILED"),
        POLICY_INITIALIZATION_FAILED("POLICY_INITIALIZATION_FAILED"),
        POLICY_NOTIFICATION_FAILED("POLICY_NOTIFICATION_FAILED"),
        RULE_NOTIFICATION_FAILED("RULE_NOTIFICATION_FAILED"),
        POLICY_LOCAL_CACHE_FAILED("POLICY_LOCAL_CACHE_FAILED"),
        SCHEDULER_INITIALIZATION_FAILED("SCHEDULER_INITIALIZATION_FAILED"),
        JAVA_INSTRUMENTATION_INITIALIZATION_FAILED("JAVA_INSTRUMENTATION_FAILED"),
        JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED("JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED"),
        JAVA_INSTRUMENTATION_CONFIG_LOAD_FAILED("JAVA_INSTRUMENTATION_CONFIG_LOAD_FAILED"),
        SYSTEM_AUTH_KEY_NOT_CONFIGURED("SYSTEM_AUTH_KEY_NOT_CONFIGURED"),
        SYSTEM_AUTH_KEY_INITIALIZATION_FAILED("SYSTEM_AUTH_KEY_INITIALIZATION_FAILED"),
        SYSTEM_AUTH_GENERATION_FAILED("SYSTEM_AUTH_GENERATION_FAILED"),
        REGEX_INTIALIZATION_FAILED("REGEX_INTIALIZATION_FAILED"),
        INBOUND_LOAD_BALANCER_IP_FETCH_FAILED("INBOUND_LOAD_BALANCER_IP_FETCH_FAILED"),
        TOR_IP_FETCH_FAILED("TOR_IP_FETCH_FAILED"),
        APP_API_PROTECTION_LOCAL_CACHE_FAILED("APP_API_PROTECTION_LOCAL_CACHE_FAILED"),
        APP_API_PROTECTION_INITLIZATION_FAILED("APP_API_PROTECTION_INITIALIZATION_FAILED"),
        ATTACK_INDICATOR_LISTS_INITIALIZATION_FAILED("ATTACK_INDICATOR_LISTS_INITIALIZATION_FAILED"),
		;
		private final int statusCode;
		private final String message;
		private final String localizedMessage;

		/**
		 * Every code gets status 400 whatever its kind, and localizedMessage is fixed to name(),
		 * so the two getters can differ; for JAVA_INSTRUMENTATION_INITIALIZATION_FAILED,
		 * getMessage returns JAVA_INSTRUMENTATION_FAILED while getLocalizedMessage returns the
		 * full constant name.
		 */
		WAFAgentErrorCode(String message){
			// HTTP 400 Bad Request
			this.statusCode=400;
			this.localizedMessage=this.name();
			this.message=message;
		}

		@Override
		public int getStatusCode() {
			// Always 400, since the constructor sets no other value.
			return statusCode;
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public String getLocalizedMessage() {
			return localizedMessage;
		}
	}

    /**
     * For failures that have no underlying exception to attach.
     */
    public WAFAgentException(ErrorCode code) {
        super(code);
    }
    
    /**
     * Keeps the underlying failure as the cause alongside the code.
     */
    public WAFAgentException(ErrorCode code,Throwable cause) {
        super(code,cause);
    }
}
