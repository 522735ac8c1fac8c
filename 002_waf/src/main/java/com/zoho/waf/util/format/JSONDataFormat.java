/*
 * Adapts a JSONObject to DataFormat. Plain values are read and written directly by key. A nested
 * JSONObject counts as a single child and a JSONArray as a list of children. Children added
 * through putChild collect in an array under their key, so such a key reads back as a JSONArray.
 * The wrapped object is held by reference: put changes it, and getOriginal returns it.
 */
package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDataFormat implements DataFormat<JSONObject>
{
	/**
	 * Format object of a complete data
	 */
	private final JSONObject object;

	public JSONDataFormat(JSONObject object)
	{
		this.object = object;
	}

	@Override
	public Iterator<String> keys()
	{
		return object.keys();
	}

	@Override
	public void put(String key, Object value)
	{
		this.object.put(key, value);
	}

	@Override
	public Object get(String key)
	{
		// opt returns null for an absent key, which lets the default get(key, defaultValue) fall
		// back.
		return object.opt(key);
	}

	@Override
	public String getString(String key)
	{
		Object value = get(key);
		// Only real strings pass. A number such as 5 stored under the key gives null, not "5".
		if(value instanceof String)
		{
			return (String) value;
		}
		return null;
	}

	@Override
	public boolean isChild(Object value)
	{
		if(value instanceof JSONObject)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isChildIterator(Object value)
	{
		if(value instanceof JSONArray)
		{
			return true;
		}
		return false;
	}

	@Override
	public void putChild(String key, Object value)
	{
		// optJSONArray is null both when the key is absent and when it holds a non-array value. In
		// either case a new array replaces it. For example, putChild("a", x) followed by
		// putChild("a", y) yields {"a":[x,y]}.
		JSONArray array = this.object.optJSONArray(key);
		if(array == null)
		{
			array = new JSONArray();
			this.object.put(key, array);
		}
		array.put(value);
	}

	@Override
	public Object getFirstChild(String key)
	{
		return object.optJSONObject(key);
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String componentKey)
	{
		JSONArray componentArray = object.optJSONArray(componentKey);
		if(componentArray != null)
		{
			Collection<DataFormat> representationObjects = new ArrayList<>();
			for(int i = 0; i < componentArray.length(); i++)
			{
				// getJSONObject throws if any array element is not a JSONObject, so the array must
				// hold only objects.
				representationObjects.add(new JSONDataFormat(componentArray.getJSONObject(i)));
			}
			return representationObjects;
		}
		// Null, not an empty collection, when the key is absent or not an array.
		return null;
	}

	@Override
	public DataFormatIterator getAllChildFormatIterator(String key)
	{
		JSONArray componentArray = object.optJSONArray(key);
		if(componentArray != null)
		{
			return new JSONDataFormatIterator(componentArray.iterator());
		}
		return null;
	}

	@Override
	public DataFormat getFirstChildAsFormat(String key)
	{
		JSONObject componentObject = object.optJSONObject(key);
		if(componentObject != null)
		{
			return new JSONDataFormat(componentObject);
		}
		return null;
	}

	@Override
	public void putChildViaFormat(String key, DataFormat format)
	{
		// Stores the other format's original object as a plain value. Unlike putChild, it replaces
		// any existing value instead of appending.
		put(key, format.getOriginal());
	}

	@Override
	public void putChildViaFormat(String key, Collection<DataFormat> formats)
	{
		// A fresh array is built, so any earlier value under the key is replaced rather than
		// extended.
		JSONArray array = new JSONArray();
		for(DataFormat representationObject : formats)
		{
			array.put(representationObject.getOriginal());
		}
		put(key, array);
	}

	@Override
	public DataFormat getChildFormat(String key)
	{
		// Unlike getFirstChildAsFormat, it always returns a wrapper. If the key holds no
		// JSONObject, the wrapped object is null.
		return new JSONDataFormat(object.optJSONObject(key));
	}

	@Override
	public JSONObject getOriginal()
	{
		return object;
	}

	@Override
	public FormatFactory getFormatterFactory()
	{
		return FormatFactory.JSON;
	}
}
