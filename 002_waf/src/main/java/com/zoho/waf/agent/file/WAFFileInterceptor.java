package com.zoho.waf.agent.file;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.DiskFileItem;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defines WAFFileInterceptor to intercept file egress and validates.
 * WAFEgressInterceptor implementation is used to get the file definition.
 */
public abstract class WAFFileInterceptor implements WAFEgressInterceptor<TypeDefinition, FileDefinition> {

	private static final Logger LOGGER = Logger.getLogger(WAFFileInterceptor.class.getName());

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

	/**
	 * For a hook that runs before a file is opened: the egress check FileAccessWrapper.validate
	 * does, on the canonical path.
	 */
	public void interceptBeforeFileAccess(File file, DiskFileDefinition.ACCESS_TYPE accessType) throws GeneralException {
		interceptFileAccess(file, accessType);
	}

	/**
	 * For a hook that runs after a file access: the same check. accessError is the message of the
	 * access's IOException, or null when it succeeded.
	 */
	public void interceptAfterFileAccess(String path, DiskFileDefinition.ACCESS_TYPE accessType, String accessError) throws GeneralException {
		if (accessError != null) {
			LOGGER.log(Level.FINE, "Access to file \"{0}\" failed: {1}", new Object[]{path, accessError});
		}
		interceptFileAccess(new File(path), accessType);
	}

	private void interceptFileAccess(File file, DiskFileDefinition.ACCESS_TYPE accessType) throws GeneralException {
		// The hook executors do not call init themselves.
		if (agentProxy == null) {
			init();
		}
		File canonicalFile;
		try {
			canonicalFile = file.getCanonicalFile();
		} catch (IOException e) {
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
		}
		interceptEgressTraffic(new DiskFileItem(canonicalFile, accessType));
	}
}
