/*
 * Runs HTTP traffic through the protection policies of the agent's app: ingress policies for
 * incoming traffic and egress policies for outgoing. init must run first, because both intercept
 * methods read the app through wafAgentProxy. init(WAFAgentConfiguration) sets up the proxy
 * singleton before fetching it. Both directions share validatePolicy, which asks the rule engine
 * for a validator for each rule set and lets its exceptions end the check.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.agent.WAFAccessInterceptor;
import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defines WAFHttpAccessInterceptor to intercept http ingress and egress and validates them. 
 * WAFAccessInterceptor implementation for HTTP/HTTPS protocol 
 * is used to get the request and response definition.
 */
public class WAFHttpAccessInterceptor implements WAFAccessInterceptor<TypeDefinition, TypeDefinition> {

	public static final Logger LOGGER = Logger.getLogger(WAFHttpAccessInterceptor.class.getName());
	protected WAFAgentProxy wafAgentProxy;

	/**
	 * The proxy singleton is set up from the configuration before init() fetches it with
	 * getInstance.
	 */
	public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException { 
		WAFAgentProxy.init(agentConfiguration);
		init();
	}
	
	/**
	 * initialize wafAgentProxy instance.
	 * @throws WAFAgentException
	 */
	public void init() throws WAFAgentException { 
		wafAgentProxy = WAFAgentProxy.getInstance();
	}

	/**
	 * True once either init has run; the intercept methods here and in WAFHttpAPIInterceptor need
	 * wafAgentProxy to be set.
	 */
	public boolean isInitialized() {
		return wafAgentProxy != null;
	}

	@Override
	public void interceptIngressTraffic(TypeDefinition definition) throws ValidationException, ParseException {

		// A null policy collection means nothing is checked and the traffic passes.
		Collection<WAFProtectionPolicy> policies = wafAgentProxy.getWAFApp().getIngressPolicies();
		if (policies != null) {
			validatePolicy(policies, definition);
		}
	}

	@Override
	public void interceptEgressTraffic(TypeDefinition definition) throws ValidationException, ParseException {
		Collection<WAFProtectionPolicy> policies = wafAgentProxy.getWAFApp().getEgressPolicies();
		if (policies != null) {
			validatePolicy(policies, definition);
		}

	}
	
	/**
	 * Policies are checked in the collection's order, and those without a rule set are skipped.
	 * The first ValidationException ends the loop, so later policies are not checked.
	 */
	private void validatePolicy(Collection<WAFProtectionPolicy> policies, TypeDefinition typeDef) throws ValidationException, ParseException {

			for (WAFProtectionPolicy policy : policies) {
				if(policy.getRuleSet() != null) {
					// Get ruleSet from the policy
					RuleSet ruleSet = policy.getRuleSet();
					try {
						RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
						Validator validator = ruleEngineManager.getValidatorInstance(ruleSet, typeDef);
						//check all rules of this ruleset
						validator.validate();
					}catch(RuleException e) {
						// A RuleException from creating or running the validator is logged with
						// its rule set. It is then rethrown as VALIDATOR_INITIALIZATION_FAILED, so
						// callers only need to handle ValidationException and ParseException.
						LOGGER.log(Level.SEVERE, "Rule Engine Manager Initialization failed for this ruleset:{0}", ruleSet);
						throw new ValidationException(ValidatorErrorCode.VALIDATOR_INITIALIZATION_FAILED, e);			
					}
				}
			}
		}
}
