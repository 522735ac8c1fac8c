package com.zoho.waf.core.rule;

import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.rule.action.CaptchaAction;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

/**
 * The rule engine for code that runs without the agent, such as the library calls' own rules: it
 * makes the same actions as the agent's engine, with no named regexes or lists.
 */
public class WAFDefaultRuleEngineManager extends RuleEngineManager
{
	private static final WAFDefaultRuleEngineManager INSTANCE = new WAFDefaultRuleEngineManager();

	private WAFDefaultRuleEngineManager()
	{
	}

	public static WAFDefaultRuleEngineManager getInstance() throws RuleException
	{
		return INSTANCE;
	}

	@Override
	public Action getActionInstance(DataFormat actionData) throws RuleException
	{
		String type = StringUtil.toUpperCase(actionData.getString("TYPE"));
		if(Action.ACTION_TYPE.ALLOW.name().equals(type))
		{
			return new AllowAction(actionData);
		}
		if(Action.ACTION_TYPE.BLOCK.name().equals(type))
		{
			return new BlockAction(actionData);
		}
		if(Action.ACTION_TYPE.CAPTCHA.name().equals(type))
		{
			return new CaptchaAction(actionData);
		}
		return super.getActionInstance(actionData);
	}
}
