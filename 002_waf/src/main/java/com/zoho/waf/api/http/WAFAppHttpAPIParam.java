/*
 * Request parameter component that is either rebuilt from a stored record or learned from every
 * value seen for one parameter name.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;

public class WAFAppHttpAPIParam extends WAFAppHttpAPIComponent {

    public WAFAppHttpAPIParam(DataFormat data) throws RuleException {
        super(data);
    }

    public WAFAppHttpAPIParam(String paramName, String[] paramValues) throws RuleException {
        super(paramName);

        // The first value makes the rule engine learn a rule and each later value updates it: for
        // ["a", "b"], the rule learns from "a" and is then updated with "b". A null array leaves
        // no rule.
        if (paramValues != null) {
            for(String paramValue : paramValues) {
                if (valueRule == null) {
                    RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
                    valueRule = ruleEngineManager.getRuleWithLearning(null, name, paramValue);
                } else {
                    valueRule.update(paramValue);
                }
            }
        }
    }
}
