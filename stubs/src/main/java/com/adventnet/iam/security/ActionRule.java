/*
 * Stand-in for the legacy security library's ActionRule (com.adventnet.iam.security): only the
 * members the WAF agent calls by reflection (WAFAgentV0, IAMTempAuthProvider).
 */
package com.adventnet.iam.security;

/**
 * One method (and action param value) of a URL rule, read from an {@code <action>} element of the
 * agentv0-config-file.
 */
public class ActionRule
{
	private String method;
	private String operationValue;
	private String authentication;
	private Object appHttpAPI;

	public ActionRule()
	{
	}

	ActionRule(String method, String operationValue)
	{
		this.method = method;
		this.operationValue = operationValue;
	}

	public void setAuthentication(String authentication)
	{
		this.authentication = authentication;
	}

	public String getMethod()
	{
		return method;
	}

	public String getOperationValue()
	{
		return operationValue;
	}

	/**
	 * The agent's WAFAppHttpAPI joined to this rule (Object: this module cannot see agent classes).
	 */
	public void setAppHttpAPI(Object appHttpAPI)
	{
		this.appHttpAPI = appHttpAPI;
	}

	public Object getAppHttpAPI()
	{
		return appHttpAPI;
	}
}
