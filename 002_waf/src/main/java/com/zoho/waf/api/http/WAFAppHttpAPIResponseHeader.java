package com.zoho.waf.api.http;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A RES_HEADER entry of an API: a header the agent sets on the response. TAG says when:
 * "SECURE" headers are set on every validated request, "CORS" headers belong to the CORS answer.
 */
public class WAFAppHttpAPIResponseHeader implements DataFormattable {
	public static final String NAME = "NAME";
	public static final String VALUE = "VALUE";
	public static final String TAG = "TAG";

	private final String name;
	private final String value;
	private final String tag;

	public WAFAppHttpAPIResponseHeader(DataFormat data) {
		this.name = data.getString(NAME);
		this.value = data.getString(VALUE);
		this.tag = data.getString(TAG);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		if(value != null) {
			data.put(VALUE, value);
		}
		if(tag != null) {
			data.put(TAG, tag);
		}
		return data;
	}
}
