package com.zoho.waf.core.parser;

import com.zoho.waf.core.parser.error.ParseException;

/**
 * Turns a raw input, given to the parser when it is created, into a typed object.
 */
public interface Parser {

	public Object parse() throws ParseException;
}
