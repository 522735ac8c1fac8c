package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * A collection rule on CSV text; its item rule holds the key-value pair rules of the columns.
 */
public class CSVRule extends CollectionInputRule
{
	public CSVRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.CSV;
	}
}
