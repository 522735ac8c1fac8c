// Stand-in for the instrumentation library's WAFInstrument (com.zoho.waf.instrumentation,
// "wafs-sdk"): only the members the WAF agent calls, plus a read-back of what was added.
package com.zoho.waf.instrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of classes to instrument, by instrumentation type. The stand-in does no bytecode
 * work; it keeps what was added.
 */
public final class WAFInstrument {

	public enum InstrumentType {
		BYTE
	}

	private static final Map<InstrumentType, List<Object>> INSTRUMENT_CLASSES = new EnumMap<>(InstrumentType.class);

	private WAFInstrument() {
	}

	/**
	 * Adds to what was added before for the same type.
	 */
	public static synchronized void add(InstrumentType type, List<?> instrumentClasses) throws WAFInstrumentException {
		if (type == null || instrumentClasses == null) {
			throw new WAFInstrumentException("Instrument type and classes are required");
		}
		INSTRUMENT_CLASSES.computeIfAbsent(type, k -> new ArrayList<>()).addAll(instrumentClasses);
	}

	/**
	 * A copy of the classes added for the type, empty when none was.
	 */
	public static synchronized List<Object> getInstrumentClasses(InstrumentType type) {
		List<Object> instrumentClasses = INSTRUMENT_CLASSES.get(type);
		return instrumentClasses == null ? Collections.emptyList() : new ArrayList<>(instrumentClasses);
	}
}
