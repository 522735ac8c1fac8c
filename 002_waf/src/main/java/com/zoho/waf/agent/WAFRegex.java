/*
 * Holds one named regex with its id, compiled once when it is built. It writes its name, value and
 * id back through any format the factory supplies.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;

public class WAFRegex {

	private static final String NAME = "NAME";
	private static final String VALUE = "VALUE";
	private static final String ID = "ID";

	private String name;
	private String value;
	private Pattern pattern;
	private long id;

	public WAFRegex(DataFormat dataFormat) {
		this.name = dataFormat.getString(NAME);
		this.value = dataFormat.getString(VALUE);
		this.id = WAFCommonUtil.toLong(dataFormat.get(ID));
		// Compiling in the constructor means an invalid VALUE fails when the data is read, not at
		// first match. A null VALUE makes Pattern.compile throw.
		this.pattern = Pattern.compile(this.value);
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public Pattern getCompiledPattern() {
		return this.pattern;
	}

	public long getId() {
		return this.id;
	}

	public DataFormat getData(FormatFactory format) {
		DataFormat data = format.newInstance();
		data.put(NAME, getName());
		data.put(VALUE, this.getValue());
		data.put(ID, this.getId());
		return data;
	}
}
