package com.zoho.waf.core.rule;

/**
 * How a rule treats a mismatch: LEARNING widens the rule to accept the input and reports a match;
 * PROTECTION enforces the rule as it is.
 */
public enum Mode
{
	LEARNING, PROTECTION
}
