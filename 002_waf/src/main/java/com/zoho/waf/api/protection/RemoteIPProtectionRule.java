/*
 * Holds the remote-IP settings of an HTTP API rule: an optional nested value rule, built through
 * the rule engine from the REMOTE_IP child, and three flags for blocking Tor access, requiring an
 * internal address and requiring a trusted one. The constructor and update read the same keys,
 * getData writes them back, and RemoteIPProtectionValidator consults the getters.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class RemoteIPProtectionRule extends HttpAPIProtectionRule {
	private static final String REMOTE_IP = "REMOTE_IP";
	private static final String BLOCK_TOR_ACCESS = "BLOCK_TOR_ACCESS";
	
	/**
	 * Null when the data has no REMOTE_IP child; the validator then skips the match step and
	 * allows the request once the flag checks pass.
	 */
	private ValueRule remoteIpRule;
	
	private boolean blockTorAccess;
	private boolean isInternal;
	private boolean isTrusted;
	
	public RemoteIPProtectionRule(DataFormat ro) throws RuleException {
		super(ro);
		
		DataFormat ipRuleData = ro.getFirstChildAsFormat(REMOTE_IP);
		if (ipRuleData != null) {
			// The rule engine returns a general rule that is cast to ValueRule here, so any other
			// kind of rule fails with ClassCastException.
			this.remoteIpRule = (ValueRule) WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, ipRuleData);
		}
		this.blockTorAccess=WAFCommonUtil.toBoolean(ro.get(BLOCK_TOR_ACCESS));
		this.isInternal= WAFCommonUtil.toBoolean(ro.get(IPDefinition.IP_PROPERTY.INTERNAL.name()));
		this.isTrusted=WAFCommonUtil.toBoolean(ro.get(IPDefinition.IP_PROPERTY.TRUSTED.name()));
	}
	
	public void setRemoteIPRule(IPRule ipRule) {
		this.remoteIpRule = ipRule;
	}
	
	public ValueRule getRemoteIPRule() {
		return remoteIpRule;
	}
	
	public boolean isBlockTorAccess() {
		return blockTorAccess;
	}
	
	public boolean isInternal() {
		return isInternal;
	}
	
	public boolean isTrusted() {
		return isTrusted;
	}
	
	@Override
	public void update(DataFormat dbData) throws RuleException {
		super.update(dbData);		 
		DataFormat ipRuleData = dbData.getFirstChildAsFormat(REMOTE_IP);
		// Unlike the constructor, update sets the rule back to null when the new data has no
		// REMOTE_IP child, so an earlier rule does not carry over.
		this.remoteIpRule = ipRuleData != null ? (ValueRule) WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, ipRuleData) : null;
		this.blockTorAccess=WAFCommonUtil.toBoolean(dbData.get(BLOCK_TOR_ACCESS));
		this.isInternal= WAFCommonUtil.toBoolean(dbData.get(IPDefinition.IP_PROPERTY.INTERNAL.name()));
		this.isTrusted=WAFCommonUtil.toBoolean(dbData.get(IPDefinition.IP_PROPERTY.TRUSTED.name()));
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if(getRemoteIPRule() != null) {
			data.putChildViaFormat(REMOTE_IP, getRemoteIPRule().getData(formatter));
		}
		// Each flag is written only when true, so a false flag leaves no key in the output data.
		if(this.blockTorAccess) {
			data.put(BLOCK_TOR_ACCESS, this.blockTorAccess);
		}
		if(this.isInternal) {
			data.put(IPDefinition.IP_PROPERTY.INTERNAL.name(), this.isInternal);
		}
		if(this.isTrusted) {
			data.put(IPDefinition.IP_PROPERTY.TRUSTED.name(), this.isTrusted);
		}
		return data;
	}
	
}
