package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * A collection rule on a map or a JSON object; its item rule checks each key-value pair.
 */
public class MapCollectionRule extends CollectionInputRule
{
	public MapCollectionRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	public TYPE getAssociatedType()
	{
		return super.getAssociatedType() == TYPE.JSONOBJECT ? TYPE.JSONOBJECT : TYPE.MAP;
	}
}
