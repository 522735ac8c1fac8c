/*
 * Defines the BLOB rule. initialize reads an optional byte limit and an optional MIME_TYPE child
 * rule from the rule data, and getData writes back only what was set, so absent keys stay absent.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule on binary content: at most MAX_SIZE bytes, and a MIME_TYPE rule child.
 */
public class BlobRule extends ValueRule
{
	public static final String MAX_SIZE = "MAX_SIZE", MIME_TYPE = "MIME_TYPE";

	// No initializers: initialize runs from Rule's constructor.
	private Long maxSize;
	private Rule mimeTypeRule;

	public BlobRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		// Takes any value that WAFCommonUtil.toLong accepts; without the key, maxSize stays null
		// and getMaxSize reports -1.
		Object size = object.get(MAX_SIZE);
		if(size != null)
		{
			maxSize = WAFCommonUtil.toLong(size);
		}
		DataFormat mimeTypeData = object.getFirstChildAsFormat(MIME_TYPE);
		if(mimeTypeData != null)
		{
			// Built through the rule engine manager, with this rule as its parent.
			mimeTypeRule = getRuleEngineManager().getRuleInstance(this, mimeTypeData);
		}
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.BLOB;
	}

	/**
	 * -1 when there is no limit.
	 */
	public long getMaxSize()
	{
		return maxSize != null ? maxSize : -1;
	}

	public Rule getMimeTypeRule()
	{
		return mimeTypeRule;
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		if(maxSize != null)
		{
			data.put(MAX_SIZE, maxSize);
		}
		// The child is written as a nested format under MIME_TYPE, the same key that initialize
		// reads it from.
		if(mimeTypeRule != null)
		{
			data.putChildViaFormat(MIME_TYPE, mimeTypeRule.getData(formatter));
		}
		return data;
	}
}
