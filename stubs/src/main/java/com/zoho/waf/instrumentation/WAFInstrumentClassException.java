// Stand-in for the instrumentation library's WAFInstrumentClassException
// (com.zoho.waf.instrumentation, "wafs-sdk"): only the members the WAF agent calls.
package com.zoho.waf.instrumentation;

/**
 * Unchecked, so that a hook can throw it into the instrumented code, whose methods declare no WAF
 * exceptions.
 */
public class WAFInstrumentClassException extends RuntimeException {

	public WAFInstrumentClassException(Throwable cause) {
		super(cause);
	}
}
