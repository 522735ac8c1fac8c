package com.zoho.waf.util.format;

import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Data Format is the format how data is represented.
 * <p>
 * Some of the representation methods will be as follows
 * 
 * <ul>
 * <li> JSON
 * <li> XML
 * <li> TLV(Type-Length-Value)
 * <li> etc.
 * </ul>
 * </p>
 * Data Format should have some characteristics to traverse on top of its every
 * instance.
 * 
 * <p>
 * A data will have key-value elements and some of them may be recursive
 * elements.
 * <ul>
 * <li>Key/Value
 * 
 * <li>Child(Recursive element)
 * <li>Iterator of child elements
 * </ul>
 * </p>
 */
public interface DataFormat<T>
{
	/**
	 * @return Returns all key of data
	 */
	public Iterator<String> keys();

	/**
	 * Put value of given key
	 */
	public void put(String key, Object value);

	/**
	 * Fetches value of given key
	 * 
	 * @param key
	 * @return
	 */
	public Object get(String key);

	/**
	 * Fetches value of given key. If value not exists default value will be returned
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public default Object get(String key, Object defaultValue)
	{
		// Any null from get yields defaultValue, whether the key is missing or the implementation
		// returned null for another reason.
		Object obj = get(key);
		if(obj == null)
		{
			return defaultValue;
		}
		return obj;
	}

	/**
	 * Fetches string value of given key.
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key);

	/**
	 * Fetches string value of given key. If value not exists default value will be returned
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public default String getString(String key, String defaultValue)
	{
		// Any null from getString yields defaultValue. In JSONDataFormat that includes values that
		// exist but are not strings.
		String value = getString(key);
		if(value == null)
		{
			return defaultValue;
		}
		return value;
	}

	/**
	 * Takes a value returned by get and tells whether it is one nested element.
	 * DataFormatConverter.transform checks this before isChildIterator.
	 */
	public boolean isChild(Object value);

	/**
	 * Tells whether a value from get is a sequence of nested elements.
	 */
	public boolean isChildIterator(Object value);

	/**
	 * Puts child data for given key.<br>
	 * A key can have multiple child objects
	 * 
	 * @param key
	 * @param value
	 * @throws GeneralException
	 */
	public void putChild(String key, Object value) throws GeneralException;

	public Object getFirstChild(String key) throws GeneralException;

	/**
	 * Puts data format as child for given key.<br>
	 * A key may have multiple child but only one will be retrieved at a time<br>
	 * such as JSONObject (Or node in XML).
	 * 
	 * @param key
	 * @param format
	 */
	public void putChildViaFormat(String key, DataFormat format);

	/**
	 * Puts data formats as children for given key.<br>
	 * A key can have multiple child objects<br>
	 * such as JSONArray and all elements will have the same(Or similar) format
	 * 
	 * @param key
	 * @param formats
	 */
	public void putChildViaFormat(String key, Collection<DataFormat> formats);

	public DataFormat getChildFormat(String key) throws GeneralException;

	public Collection<DataFormat> getAllChildAsFormat(String key);

	/**
	 * May return null. DataFormatConverter treats null as no children for the key.
	 */
	public DataFormatIterator getAllChildFormatIterator(String key) throws GeneralException;

	public DataFormat getFirstChildAsFormat(String key);

	/**
	 * Get the original form of this instance for a DataFormat
	 * 
	 * @return
	 */
	public T getOriginal();

	/**
	 * The default always throws UNSUPPORTED_OPERATION. Formats that can convert must override
	 * this.
	 */
	public default DataFormat convertTo(FormatFactory formatterFactory) throws GeneralException
	{
		/**
		 * Data format don't support for format conversion.<br>
		 * Therefore, simply a exception will be thrown.
		 */
		throw new GeneralException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	/**
	 * After getting the data format, ensure the original
	 * format, so that operation can be performed on it. <br>
	 * <p>
	 * Method will be useful for throwing errors in same format. Example calling
	 * function may not aware the format logic, just pass it to the parent thrower.
	 * </p>
	 * 
	 * @return
	 */
	public FormatFactory getFormatterFactory();
}
