/*
 * Upload-file component that keeps an UploadFileRule of its own instead of the inherited
 * valueRule. It is built either from a stored record through initValueRule or from an uploaded
 * file.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.UploadFileRule;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.util.format.DataFormat;

public class WAFAppHttpAPIFile extends WAFAppHttpAPIComponent {


    /**
     * Has no initializer, so the rule stored by initValueRule during super(data) is not reset when
     * this class's own fields are initialised.
     */
    private UploadFileRule uploadFileRule;

    public WAFAppHttpAPIFile(DataFormat data) throws RuleException {
        super(data);
    }

    public WAFAppHttpAPIFile(String paramName, UploadedFileDefinition fileItem) throws RuleException {
        super(paramName);

        // A null file leaves the component with no rule; otherwise the rule is built from the name
        // and file and then create() is called on it.
        if(fileItem != null) {
            RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
            uploadFileRule = new UploadFileRule(ruleEngineManager, null, name, fileItem);
            uploadFileRule.create();
        }
    }

    @Override
    protected void initValueRule(DataFormat fileRuleDataFormat) throws RuleException {
        RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
        uploadFileRule = new UploadFileRule(ruleEngineManager, null, fileRuleDataFormat);
    }

    /**
     * Returns the file rule, so the getData inherited from the superclass serialises it as
     * VALUE_RULE.
     */
    @Override
    public UploadFileRule getValueRule() {
        return uploadFileRule;
    }
}
