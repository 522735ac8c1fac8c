/*
 * Stand-in for the legacy security library's URLRule (com.adventnet.iam.security): only the
 * members WAFAgentV0 calls by reflection.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

/**
 * A path and its action rules, read from a {@code <url>} element of the agentv0-config-file.
 */
public class URLRule
{
	private final String url;
	private final String actionParamName;
	private final List<ActionRule> actionRules = new ArrayList<>();

	URLRule(String url, String actionParamName)
	{
		this.url = url;
		this.actionParamName = actionParamName;
	}

	public String getUrl()
	{
		return url;
	}

	public String getActionParamName()
	{
		return actionParamName;
	}

	public List<ActionRule> getAllActionRule()
	{
		return actionRules;
	}
}
