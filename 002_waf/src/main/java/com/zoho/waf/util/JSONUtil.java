/*
 * Converts between a JSONArray of objects and a collection of DataFormat items, wrapping each
 * element as a JSONDataFormat one way and putting back getOriginal the other way.
 */
package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

public class JSONUtil {
	/**
	 * Each element of the array must be a JSONObject.
	 */
	public static Collection<DataFormat> toDataFormat(JSONArray array) {
		Collection<DataFormat> dataFormats = new ArrayList<>(array.length());
		for(int i = 0; i < array.length(); i++) {
			// getJSONObject throws JSONException for a non-object element, so one bad entry fails
			// the whole conversion.
			dataFormats.add(new JSONDataFormat(array.getJSONObject(i)));
		}
		return dataFormats;
	}

	public static JSONArray toJSONArray(Collection<DataFormat> dataFormats) {
		JSONArray array = new JSONArray();
		for(DataFormat dataFormat : dataFormats) {
			array.put(dataFormat.getOriginal());
		}
		return array;
	}
}
