package com.zoho.waf.util.format;

/**
 * Walks the child elements under one key, each given as a DataFormat.
 */
public interface DataFormatIterator
{
	public boolean hasNext();

	public DataFormat next();
}
