/*
 * Cookie component that is either rebuilt from a stored record or learned from a single observed
 * cookie value.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;

public class WAFAppHttpAPICookie extends WAFAppHttpAPIComponent {

    public WAFAppHttpAPICookie(DataFormat data) throws RuleException {
        super(data);
    }

    public WAFAppHttpAPICookie(String cookieName, String cookieValue) throws RuleException {
        super(cookieName);

        // A null cookie value leaves the component without a value rule; otherwise the rule engine
        // learns one from the cookie name and value.
        if(cookieValue != null) {
            if (valueRule == null) {
                RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
                valueRule = ruleEngineManager.getRuleWithLearning(null, name, cookieValue);
            } else {
                valueRule.update(cookieValue);
            }
        }
    }
}
