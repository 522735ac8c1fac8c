package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.format.DataFormat;

/**
 * Lets the request go on; it does nothing.
 */
public class AllowAction extends Action {
	public static final AllowAction ALLOW_ACTION = new AllowAction(null);

	public AllowAction(DataFormat data) {
		super(data);
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) {
		// Nothing to do: not throwing lets the request through.
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.ALLOW;
	}
}
