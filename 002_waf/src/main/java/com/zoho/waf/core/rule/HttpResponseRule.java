package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * A rule on an HTTP response: the rules of its STATUS, HEADER and BODY components.
 */
public class HttpResponseRule extends ValueRule
{
	public HttpResponseRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.HTTP_RESPONSE;
	}
}
