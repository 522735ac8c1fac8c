package com.zoho.waf.util;

/**
 * A closed range of comparable values, such as the numeric form of two IP addresses. The
 * relational operator is only carried for the rule text (WAFCommonUtil.toRuleString).
 */
public class Range
{
	private final Comparable lowerLimit;
	private final Comparable upperLimit;
	private final String relationalOperator;

	public Range(Comparable lowerLimit, Comparable upperLimit, String relationalOperator)
	{
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.relationalOperator = relationalOperator;
	}

	/**
	 * True when lower limit <= value <= upper limit. A value of another type than the limits (an
	 * IPv6 number against an IPv4 range) is outside.
	 */
	@SuppressWarnings("unchecked")
	public boolean contains(Comparable value)
	{
		if(value == null || value.getClass() != lowerLimit.getClass() || value.getClass() != upperLimit.getClass())
		{
			return false;
		}
		return lowerLimit.compareTo(value) <= 0 && upperLimit.compareTo(value) >= 0;
	}

	public Comparable getLowerLimit()
	{
		return lowerLimit;
	}

	public Comparable getUpperLimit()
	{
		return upperLimit;
	}

	public String getRelationalOperator()
	{
		return relationalOperator;
	}
}
