package com.zoho.waf.util.format;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;

/**
 * The formats a DataFormat comes in; newInstance gives an empty one.
 */
public enum FormatFactory
{
	JSON
	{
		@Override
		public DataFormat newInstance(String name)
		{
			return new JSONDataFormat(new JSONObject());
		}
	},
	XML
	{
		@Override
		public DataFormat newInstance(String name)
		{
			try
			{
				return new XMLDataFormat(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), name);
			}
			catch(ParserConfigurationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	};

	/**
	 * The name is the element's tag in XML; JSON objects have none.
	 */
	public abstract DataFormat newInstance(String name);

	public DataFormat newInstance()
	{
		return newInstance(null);
	}
}
