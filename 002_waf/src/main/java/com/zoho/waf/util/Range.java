package com.zoho.waf.util;

import java.math.BigDecimal;

/**
 * A closed range of comparable values, such as the numeric form of two IP addresses. The
 * relational operator is only carried for the rule text (WAFCommonUtil.toRuleString).
 */
public class Range {
	private final Comparable lowerLimit;
	private final Comparable upperLimit;
	private final String relationalOperator;

	public Range(Comparable lowerLimit, Comparable upperLimit, String relationalOperator) {
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.relationalOperator = relationalOperator;
	}

	/**
	 * True when lower limit <= value <= upper limit. Numbers compare by value whatever their class
	 * (an Integer input against Long limits); a value of another kind than the limits (an IPv6
	 * number against an IPv4 range) is outside.
	 */
	@SuppressWarnings("unchecked")
	public boolean contains(Comparable value) {
		if(value instanceof Number && lowerLimit instanceof Number && upperLimit instanceof Number) {
			BigDecimal number = new BigDecimal(value.toString());
			return new BigDecimal(lowerLimit.toString()).compareTo(number) <= 0 && new BigDecimal(upperLimit.toString()).compareTo(number) >= 0;
		}
		if(value == null || value.getClass() != lowerLimit.getClass() || value.getClass() != upperLimit.getClass()) {
			return false;
		}
		return lowerLimit.compareTo(value) <= 0 && upperLimit.compareTo(value) >= 0;
	}

	public Comparable getLowerLimit() {
		return lowerLimit;
	}

	public Comparable getUpperLimit() {
		return upperLimit;
	}

	public String getRelationalOperator() {
		return relationalOperator;
	}
}
