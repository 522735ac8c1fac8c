package com.zoho.waf.util.format;

/**
 * An object that can write itself out as data of the given format.
 */
public interface DataFormattable
{
	public DataFormat getData(FormatFactory formatter);
}
