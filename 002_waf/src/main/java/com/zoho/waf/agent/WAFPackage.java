package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A package installed with the agent, reported to the WAF server.
 */
public interface WAFPackage {
	public String getName();

	public String getVersion();

	public String getChecksum();

	default DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put("NAME", getName());
		data.put("VERSION", getVersion());
		data.put("CHECKSUM", getChecksum());
		return data;
	}
}
