/*
 * Holds the value rule for one API path parameter, either built from stored data or learned from
 * an observed value.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;

public class WAFAppAPIPathParam extends WAFAppHttpAPIComponent
{

	public WAFAppAPIPathParam(DataFormat data) throws RuleException
	{
		super(data);
	}
	
	public WAFAppAPIPathParam(String pathParamName,String pathParamValue ) throws RuleException {
		super(pathParamName);
		if(pathParamValue != null){
			// Checked after the parent constructor runs: when valueRule is null, a rule is learned
			// from the value; otherwise the existing rule is updated with it.
			if( valueRule == null) {
				RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
				valueRule = ruleEngineManager.getRuleWithLearning(null, name, pathParamValue);
			}else{
				valueRule.update(pathParamValue);
			}
		}
	}
	


}
