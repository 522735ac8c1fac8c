package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;

import org.json.JSONObject;

/**
 * A leaf of a LogicalExpression, found by its tag.
 */
public interface Condition
{
	public String getTag();

	public Object getReference();

	public OPERATOR getOperator();

	/**
	 * Writes only the parts that are set; the reference is written as its string form.
	 */
	public default JSONObject toJSONObject()
	{
		JSONObject object = new JSONObject();
		if (getTag() != null)
		{
			object.put("tag", getTag());
		}
		if (getOperator() != null)
		{
			object.put("operator", getOperator().getValue());
		}
		if (getReference() != null)
		{
			object.put("reference", String.valueOf(getReference()));
		}
		return object;
	}
}
