/*
 * Lists the comparison operators rules can use, each with a long name, an optional short name and
 * symbol, and a flag telling whether it compares against a reference value; getOperator maps any
 * of these spellings back to a constant.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.type.OperatorInterface;

@SuppressWarnings("unused")
public enum OPERATOR implements OperatorInterface
{

	EQUAL_TO("equal_to", "eq", "="), NOT_EQUAL("not_equal", "ne", "!="), RANGE("range", "ra"), STARTS_WITH("starts_with", "sw"), ENDS_WITH("ends_with", "ew"), CONTAINS("contains",
			"cs"), NOT_CONTAINS("not_contains", "ncs"), IN("in", "in"), NOT_IN("not_in", "nin"), REGEX_FIND("regex_find", "ref"), REGEX_MATCH("regex_match", "rem"),

	GREATER_EQUAL("greater_equal", "ge", ">="), LESS_EQUAL("less_equal", "le", "<="), GREATER_THAN("greater_than", "gt", ">"), LESS_THAN("less_than", "lt", "<"),

	//CUSTOM
	IS_VALID("is_valid",false), HAS("has",false), NOT_HAS("not_has",false), IS_EMPTY("is_empty",false);

	private final String name;
	private final String shortName;
	private final String symbol;
	private final boolean hasReference;


	/**
	 * Used by the custom operators, which have no short name or symbol.
	 */
	private OPERATOR(String name, boolean hasReference)
	{
		this(name, null, null, hasReference);
	}

	/**
	 * Operators without a symbol still take a reference value.
	 */
	private OPERATOR(String name, String shortName)
	{
		this(name, shortName, null, true);
	}

	private OPERATOR(String name, String shortName, String symbol)
	{
		this(name, shortName, symbol, true);
	}

	private OPERATOR(String name, String shortName, String symbol, boolean hasReference)
	{
		this.name = name;
		this.shortName = shortName;
		this.symbol = symbol;
		this.hasReference = hasReference;
	}

	public String getName()
	{
		return name;
	}

	public  String getShortName()
	{
		return  shortName;
	}
	@Override
	public String getSymbol()
	{
		return this.symbol;
	}

	public boolean isHasReference()
	{
		return hasReference;
	}

	@Override
	public String getValue()
	{
		return getName();
	}
	
	/**
	 * Checks constants in declaration order, comparing name, short name and symbol without regard
	 * to case, and returns the first hit or null; for example "GE" and ">=" both give
	 * GREATER_EQUAL, and a null name gives null.
	 */
	public static OPERATOR getOperator(String name) {
		for (OPERATOR operator : values()) {
			if(operator.name.equalsIgnoreCase(name)) {
				return operator;
			}
			
			if(operator.shortName != null && operator.shortName.equalsIgnoreCase(name)) {
				return operator;
			}
			
			if(operator.symbol != null && operator.symbol.equalsIgnoreCase(name)) {
				return operator;
			}
		}
		return null;
	}

}
