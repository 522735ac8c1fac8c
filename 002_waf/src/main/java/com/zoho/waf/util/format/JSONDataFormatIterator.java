package com.zoho.waf.util.format;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONDataFormatIterator implements DataFormatIterator
{
	private final Iterator<Object> iterator;

	public JSONDataFormatIterator(Iterator<Object> iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	/**
	 * Each element must be a JSONObject, or the cast throws.
	 */
	@Override
	public DataFormat next()
	{
		return new JSONDataFormat((JSONObject) iterator.next());
	}
}
