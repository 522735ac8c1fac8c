// Stand-in for the instrumentation library's WAFInstrumentException (com.zoho.waf.instrumentation,
// "wafs-sdk"): only the members the WAF agent uses.
package com.zoho.waf.instrumentation;

/**
 * Thrown when classes cannot be registered for instrumentation.
 */
public class WAFInstrumentException extends Exception {

	public WAFInstrumentException(String message) {
		super(message);
	}
}
