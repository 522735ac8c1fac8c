// Stand-in for the instrumentation library's WAFInstrumentClassLookup
// (com.zoho.waf.instrumentation, "wafs-sdk"): the WAF agent only probes for it by name
// (WAFCommonUtil) to tell whether the library is loaded.
package com.zoho.waf.instrumentation;

public final class WAFInstrumentClassLookup {

	private WAFInstrumentClassLookup() {
	}
}
