package com.zoho.waf.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class StreamUtil
{
	public static String convertInputStreamAsString(InputStream inputStream, Charset charset) throws IOException
	{
		return IOUtils.toString(inputStream, charset);
	}

	/**
	 * Copies the whole stream through the buffer; the output is closed when close is true. The
	 * input is left open.
	 */
	public static long copy(InputStream inputStream, OutputStream outputStream, boolean close, byte[] buffer) throws IOException
	{
		try
		{
			return IOUtils.copyLarge(inputStream, outputStream, buffer);
		}
		finally
		{
			if(close)
			{
				outputStream.close();
			}
		}
	}

	/**
	 * The charset parameter of a Content-Type value ("text/plain; charset=UTF-8" gives "UTF-8"),
	 * or null when there is none.
	 */
	public static String getCharsetFromContentType(String contentType)
	{
		if(contentType == null)
		{
			return null;
		}
		for(String parameter : contentType.split(";"))
		{
			String[] nameValue = parameter.trim().split("=", 2);
			if(nameValue.length == 2 && "charset".equalsIgnoreCase(nameValue[0].trim()))
			{
				return nameValue[1].trim().replace("\"", "");
			}
		}
		return null;
	}
}
