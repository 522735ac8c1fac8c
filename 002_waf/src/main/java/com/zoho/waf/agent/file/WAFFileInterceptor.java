package com.zoho.waf.agent.file;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.error.GeneralException;

import java.util.Collection;

/**
 * Defines WAFFileInterceptor to intercept file egress and validates.
 * WAFEgressInterceptor implementation is used to get the file definition.
 */
public abstract class WAFFileInterceptor implements WAFEgressInterceptor<TypeDefinition, FileDefinition> {

	private WAFAgentProxy agentProxy;

	public void init() throws WAFAgentException {
		// Must run before interceptEgressTraffic; until then agentProxy is null.
		agentProxy = WAFAgentProxy.getInstance();
	}
	
	/**
	 * Runs each egress policy's rule set against the file in collection order. A null policy
	 * collection or rule set is skipped. The first validate() that throws stops the remaining
	 * policies.
	 */
	@Override
	public void interceptEgressTraffic(FileDefinition fileDef) throws GeneralException {
		Collection<WAFProtectionPolicy> policies = agentProxy.getWAFApp().getEgressPolicies();
		if (policies != null) {
			for (WAFProtectionPolicy policy : policies) {
				// Get ruleset for this policy
				RuleSet ruleSet = policy.getRuleSet();
				if(ruleSet != null) {
					Validator validator = WAFAgentRuleEngineManager.getInstance().getValidatorInstance(ruleSet, fileDef);
					validator.validate();
				}
			}
		}
	}
}
