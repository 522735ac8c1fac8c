// Stand-in for the instrumentation library's WAFInstrumentUtil
// (com.zoho.waf.instrumentation.util, "wafs-sdk"): only the members the WAF agent calls.
package com.zoho.waf.instrumentation.util;

public final class WAFInstrumentUtil {

	private WAFInstrumentUtil() {
	}

	/**
	 * Loads the class without initialising it.
	 */
	public static Class<?> classForName(String className, ClassLoader classLoader) throws ClassNotFoundException {
		return Class.forName(className, false, classLoader);
	}

	/**
	 * Turns the dash form of the configuration into a JVM method descriptor: "--" closes the
	 * argument list, a trailing "-" ends the return class and any other "-" separates two class
	 * arguments. "(Ljava/net/Socket-java/lang/String--V" gives
	 * "(Ljava/net/Socket;Ljava/lang/String;)V".
	 */
	public static String getSignature(String signature) {
		String descriptor = signature.replace("--", ";)");
		if (descriptor.endsWith("-")) {
			descriptor = descriptor.substring(0, descriptor.length() - 1) + ";";
		}
		return descriptor.replace("-", ";L");
	}
}
