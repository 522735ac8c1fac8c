package com.zoho.waf.core.rule;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule on a collection: at most MAX_SIZE items, each checked by the ITEM_RULE child.
 */
public class CollectionInputRule extends ValueRule
{
	public static final String ITEM_RULE = "ITEM_RULE", MAX_SIZE = "MAX_SIZE";

	/**
	 * Turns an input that is not a collection into a list of its items.
	 */
	public interface Transformer
	{
		public Object transform(Object input) throws ParseException;
	}

	// No initializers: initialize runs from Rule's constructor.
	private Rule itemRule;
	private Integer maxSize;

	public CollectionInputRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		DataFormat itemData = object.getFirstChildAsFormat(ITEM_RULE);
		if(itemData != null)
		{
			itemRule = getRuleEngineManager().getRuleInstance(this, itemData);
		}
		Object size = object.get(MAX_SIZE);
		if(size != null)
		{
			maxSize = WAFCommonUtil.toInt(size);
		}
	}

	@Override
	public TYPE getAssociatedType()
	{
		TYPE type = super.getAssociatedType();
		return type == TYPE.STRING ? TYPE.COLLECTION : type;
	}

	public Rule getItemRule()
	{
		return itemRule;
	}

	/**
	 * Inclusive; Integer.MAX_VALUE when unset.
	 */
	public int getMaxSize()
	{
		return maxSize != null ? maxSize : Integer.MAX_VALUE;
	}

	/**
	 * Null: the collection validators read collections, arrays, maps and their JSON forms directly.
	 */
	public Transformer getTransformer()
	{
		return null;
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		if(itemRule != null)
		{
			data.putChildViaFormat(ITEM_RULE, itemRule.getData(formatter));
		}
		if(maxSize != null)
		{
			data.put(MAX_SIZE, maxSize);
		}
		return data;
	}
}
