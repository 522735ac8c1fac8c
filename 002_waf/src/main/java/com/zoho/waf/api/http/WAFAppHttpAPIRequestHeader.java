/*
 * Request header component that is either rebuilt from a stored record or learned from every value
 * seen for one header name.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;

public class WAFAppHttpAPIRequestHeader extends WAFAppHttpAPIComponent {

    public WAFAppHttpAPIRequestHeader(DataFormat data) throws RuleException {
        super(data);
    }

    public WAFAppHttpAPIRequestHeader(String headerName, String[] headerValues) throws RuleException {
        super(headerName);

        // The first header value makes the rule engine learn a rule and each later value updates
        // that same rule. A null array leaves valueRule null.
        if (headerValues != null) {
            for(String headerValue : headerValues) {
                if (valueRule == null) {
                    RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
                    valueRule = ruleEngineManager.getRuleWithLearning(null, name, headerValue);
                } else {
                    valueRule.update(headerValue);
                }
            }
        }
    }
}
