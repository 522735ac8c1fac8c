package com.zoho.waf.core.condition;

import com.zoho.waf.core.type.OperatorInterface;

/**
 * How two conditions or expressions are combined.
 */
public enum LogicalOperator implements OperatorInterface
{
	AND("and", "&&"), OR("or", "||");

	private final String value;
	private final String symbol;

	private LogicalOperator(String value, String symbol)
	{
		this.value = value;
		this.symbol = symbol;
	}

	@Override
	public String getSymbol()
	{
		return symbol;
	}

	@Override
	public String getValue()
	{
		return value;
	}
}
