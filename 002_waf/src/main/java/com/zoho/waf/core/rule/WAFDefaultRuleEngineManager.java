package com.zoho.waf.core.rule;

/**
 * The rule engine for code that runs without the agent, such as the library calls' own rules: no
 * named regexes or lists.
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
}
