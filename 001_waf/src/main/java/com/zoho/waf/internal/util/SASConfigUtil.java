/*
 * Looks up an optional configuration provider class by name once, at class load, and calls its
 * static methods by reflection. This lets the code run whether or not that class is on the
 * classpath. isLoaded reports whether the lookup worked, getString reads a value, and
 * registerConfigListenerKey attaches a change listener.
 */
package com.zoho.waf.internal.util;

import com.zoho.waf.util.AccountsImplUtil;

import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SASConfigUtil {

	private static final Logger LOGGER = Logger.getLogger(SASConfigUtil.class.getName());
	private static Class<?> sasConfigProviderClass = null;

	static {
		// Whichever thread first touches this class decides, through its context class loader,
		// whether the provider is found. If it is not found, the reference stays null for the rest
		// of the run.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String ceClassName = "com.zoho.conf.Configuration";
		try {
			sasConfigProviderClass = cl.loadClass(ceClassName);
			LOGGER.log(Level.WARNING, "SAS Configuration Provider Class Loaded Successfully. Class Name : {0} ",new Object[] {ceClassName});
		}
		catch (ClassNotFoundException e) {
			LOGGER.log(Level.WARNING, "SAS Configuration Provider Class Not Loaded. isIAM : {0} , Class Name : {1} , Exception {2}", new Object[] {AccountsImplUtil.isIAMSupported(), ceClassName, e});
		}
	}

	public static boolean isLoaded(){
		return sasConfigProviderClass != null;
	}

	/**
	 * Reads a config value from the SAS configuration provider via reflection.
	 *
	 * @param configName name of the config to read
	 * @return the config value, or null if the provider is not loaded or the read fails.
	 */
	public static Object getString(String configName) {
		if(isLoaded()) {
			try {
				// invoke gets null as its target, so getString must be static on the provider; its
				// return value is passed back as an Object without conversion.
				return sasConfigProviderClass.getMethod("getString", String.class).invoke(null, configName);
			}
			catch (ReflectiveOperationException | IllegalArgumentException | SecurityException e) {
				LOGGER.log(Level.SEVERE, "Config \"{0}\" read from the SAS Configuration Provider failed with exception: {1}", new Object[] {configName, e.getMessage()});
			}
		}
		return null;
	}

	/**
	 * Callers check isLoaded() first, because getMethod is called on the provider class directly.
	 * The listener interface is found by name, and the consumer is wrapped in SASListener before
	 * the static registerKeyPattern call.
	 */
	public static void registerConfigListenerKey(String key, BiConsumer<String, String> consumer) {
		try {
			sasConfigProviderClass.getMethod("registerKeyPattern", String.class, Class.forName("com.zoho.conf.ConfigurationListener")).invoke(null, key, SASListener.wrap(consumer));
		}
		catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, "Configuration listener registration failed with exception. Exception : {0}, Key: {1}", new Object[] {e.getMessage(), key});
		}
	}
}
