/*
 * Walks DOM elements, wrapping each one in a new XMLDataFormat as it is returned; unlike the JSON
 * iterator, no cast is needed.
 */
package com.zoho.waf.util.format;

import java.util.Iterator;

import org.w3c.dom.Element;

public class XMLDataFormatIterator implements DataFormatIterator
{
	private final Iterator<Element> iterator;

	public XMLDataFormatIterator(Iterator<Element> iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	@Override
	public DataFormat next()
	{
		return new XMLDataFormat(iterator.next());
	}
}
