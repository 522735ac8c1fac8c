package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.instrumentation.WAFInstrument;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One instrumentation entry of the server's configuration: its type (BYTE when absent) and the
 * classes to instrument, with the keys of the XML form, TYPE and JAVA_CLASS.
 */
public class WAFJavaInstrumentation {

	private final WAFInstrument.InstrumentType instrumentType;
	private final List<WAFJavaClass> instrumentClasses = new ArrayList<>();

	public WAFJavaInstrumentation(DataFormat data) {
		String type = data.getString("TYPE");
		// An unknown type makes valueOf throw IllegalArgumentException, as in the XML loader.
		this.instrumentType = type != null ? WAFInstrument.InstrumentType.valueOf(StringUtil.toUpperCase(type)) : WAFInstrument.InstrumentType.BYTE;
		Collection<DataFormat> classesData = data.getAllChildAsFormat("JAVA_CLASS");
		if (classesData != null) {
			for (DataFormat classData : classesData) {
				instrumentClasses.add(new WAFJavaClass(classData));
			}
		}
	}

	public WAFInstrument.InstrumentType getInstrumentType() {
		return instrumentType;
	}

	public List<WAFJavaClass> getInstrumentClasses() {
		return instrumentClasses;
	}
}
