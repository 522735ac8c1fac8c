package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class MapUtil {
	/**
	 * One item {NAME, VALUE} for each value, the form that HttpRequest reads back, so a=[1, 2]
	 * gives two items named a.
	 */
	public static Collection<DataFormat> getMapAsDataFormatCollection(Map<String, String[]> map) {
		Collection<DataFormat> items = new ArrayList<>();
		for(Map.Entry<String, String[]> entry : map.entrySet()) {
			for(String value : entry.getValue()) {
				DataFormat item = FormatFactory.JSON.newInstance();
				item.put("NAME", entry.getKey());
				item.put("VALUE", value);
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * HttpURLConnection keeps the status line under a null key; it is passed on as it is.
	 */
	public static Map<String, String[]> valueListToArray(Map<String, List<String>> map) {
		Map<String, String[]> arrayMap = new LinkedHashMap<>();
		for(Map.Entry<String, List<String>> entry : map.entrySet()) {
			arrayMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return arrayMap;
	}
}
