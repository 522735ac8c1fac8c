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
		public DataFormat newInstance()
		{
			return new JSONDataFormat(new JSONObject());
		}
	},
	XML
	{
		@Override
		public DataFormat newInstance()
		{
			try
			{
				return new XMLDataFormat(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), null);
			}
			catch(ParserConfigurationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	};

	public abstract DataFormat newInstance();
}
