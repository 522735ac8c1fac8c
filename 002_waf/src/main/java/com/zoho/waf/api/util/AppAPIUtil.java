package com.zoho.waf.api.util;

import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.util.format.FormatFactory;

import org.json.JSONArray;

public final class AppAPIUtil {
	private AppAPIUtil() {
	}

	/**
	 * Serialises every API of every protocol of the app's top-level configuration, in the form
	 * api.json stores them. A null configuration gives an empty array.
	 */
	public static JSONArray toJSONArray(WAFAppAPIConfiguration apiConfiguration) {
		JSONArray appAPIArray = new JSONArray();
		if(apiConfiguration == null) {
			return appAPIArray;
		}
		for(WAFAppAPIConfiguration config : apiConfiguration.getProtocolConfiguration().values()) {
			for(WAFAppAPI appAPI : config.getConfigurations()) {
				appAPIArray.put(appAPI.getData(FormatFactory.JSON).getOriginal());
			}
		}
		return appAPIArray;
	}
}
