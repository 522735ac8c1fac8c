/*
 * Supplies the agent's rule engine with actions, regex patterns and attack indicator lists, all
 * drawn from one WAFAgentProxy. A single instance lives in a static field, so init must succeed
 * before getInstance is called. A second init after a successful one throws
 * RULE_ENGINE_MANAGER_ALREADY_INITIALIZED. Regexes are looked up in the app first and then in the
 * portal, and lists are returned only when attack indicator lists are enabled.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.rule.action.CaptchaAction;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WAFAgentRuleEngineManager extends RuleEngineManager
{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(WAFAgentRuleEngineManager.class.getName());
	
	private WAFAgentProxy wafAgentProxy;
	/**
	 * Set only by init; it stays null until a construction succeeds.
	 */
	private static WAFAgentRuleEngineManager wafAgentRuleEngineManager;

	private WAFAgentRuleEngineManager(WAFAgentProxy wafAgentProxy)
	{
		this.wafAgentProxy = wafAgentProxy;
	}

	public static void init(WAFAgentProxy wafAgentProxy) throws RuleException 
	{
		if (WAFAgentRuleEngineManager.wafAgentRuleEngineManager == null)
		{
			WAFAgentRuleEngineManager agentRuleEngineManager = null;

			// A failed construction is logged and leaves the field null. getInstance then reports
			// RULE_ENGINE_MANAGER_INITIALIZATION_FAILED, and init may be called again.
			try
			{
				agentRuleEngineManager = new WAFAgentRuleEngineManager(wafAgentProxy);
			}
			catch(Throwable e)
			{
				LOGGER.log(Level.SEVERE, "Exception while loading the WAFAgentRuleEngineManager :{0}", e);
			}
			WAFAgentRuleEngineManager.wafAgentRuleEngineManager = agentRuleEngineManager;
			return;
		}
		LOGGER.log(Level.SEVERE, " Agent Rule Engine Manager can be initialized only once");
		throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_ALREADY_INITIALIZED);
	}

	@Override
	public Action getActionInstance(DataFormat actionRO) throws RuleException {
		
		String type = actionRO.getString("TYPE");
		if (type != null){
			
			// TYPE is upper-cased through StringUtil before valueOf, which throws
			// IllegalArgumentException for an unknown name, so "block" yields BLOCK and a
			// BlockAction. A null TYPE, or a type with no case here, falls through to the
			// superclass.
			Action.ACTION_TYPE typeObj = Action.ACTION_TYPE.valueOf(StringUtil.toUpperCase(type));
			switch (typeObj) { 
				
				case ALLOW : 
					return new AllowAction(actionRO);	
					
				case BLOCK : 
					return new BlockAction(actionRO);
					
				case CAPTCHA : 
					return new CaptchaAction(actionRO);
			}
		}
		return super.getActionInstance(actionRO);
	}
	
	@Override
	public Pattern getRegex(String key) {
		
		// An app pattern wins over a portal pattern with the same key, and the result is null when
		// neither defines the key.
		Pattern pattern = this.wafAgentProxy.getWAFAppRegex(key);
		if(pattern == null) {
			pattern =this.wafAgentProxy.getWAFPortalRegex(key);
		}
		return pattern;
	}
	

	@Override
	public List<String> getList(String key)
	{
		// Returns null whenever attack indicator lists are disabled or none has this name.
		if(wafAgentProxy.isAttackIndicatorListsEnabled())
		{
			AttackIndicatorList attackIndicatorList = wafAgentProxy.getAttackIndicatorLists().get(key);
			
	        return attackIndicatorList != null ? attackIndicatorList.getAttackIndicators() : null;
		}
		
		return null;
	}
	
	public static WAFAgentRuleEngineManager getInstance() throws RuleException
	{
		if (WAFAgentRuleEngineManager.wafAgentRuleEngineManager == null)
		{
			throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
		}
		return wafAgentRuleEngineManager;
	}

}
