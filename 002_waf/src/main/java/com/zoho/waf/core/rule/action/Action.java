package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * What a rule does after it is checked. The action data picks the class by TYPE; MATCH_CRITERIA
 * (true when absent) picks the outcome it runs on: true when the rule matched, false when it did
 * not. An action stops the request by throwing.
 */
public abstract class Action {
	private static final String TYPE = "TYPE";
	private static final String MATCH_CRITERIA = "MATCH_CRITERIA";

	public enum ACTION_TYPE {
		ALLOW, BLOCK, CAPTCHA, EVENT
	}

	private final boolean matchCriteria;

	/**
	 * Null data gives the defaults, as for AllowAction.ALLOW_ACTION.
	 */
	public Action(DataFormat data) {
		this.matchCriteria = data != null ? WAFCommonUtil.toBoolean(true, data.get(MATCH_CRITERIA)) : true;
	}

	public abstract void doAction(Object input, Rule rule, ValidationResult result) throws GeneralException;

	public abstract ACTION_TYPE getType();

	public boolean getMatchCriteria() {
		return matchCriteria;
	}

	/**
	 * MATCH_CRITERIA is written only when it differs from the default, so reading the output back
	 * gives the same action.
	 */
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(TYPE, getType().name());
		if (!matchCriteria) {
			data.put(MATCH_CRITERIA, matchCriteria);
		}
		return data;
	}
}
