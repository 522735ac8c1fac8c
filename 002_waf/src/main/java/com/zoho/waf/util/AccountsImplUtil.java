package com.zoho.waf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the agent needs to know about other services and the accounts system.
 * <p>
 * Public keys of the services allowed to call with a SystemAuth signature are read from
 * {@code <conf dir>/waf.properties}, one key a service:
 *
 * <pre>
 * &lt;service&gt;.publickey=&lt;hex of the X.509 (DER) encoded RSA public key&gt;
 * </pre>
 *
 * The file is read again when its modification time changes.
 */
public final class AccountsImplUtil {
	private static final Logger LOGGER = Logger.getLogger(AccountsImplUtil.class.getName());

	public static final String PUBLIC_KEY_SUFFIX = ".publickey";
	private static final String WAF_PROPERTIES_FILE = "waf.properties";
	private static final String IAM_UTIL_CLASS = "com.adventnet.iam.IAMUtil";

	private static Properties properties = new Properties();
	private static File propertiesFile;
	private static long propertiesModifiedTime = -1;

	private AccountsImplUtil() {
	}

	/**
	 * @return the hex text of the service's public key, null when none is configured
	 */
	public static String getServicePublicKey(String service) {
		if(service == null) {
			return null;
		}
		String publicKey = getProperties().getProperty(service + PUBLIC_KEY_SUFFIX);
		return publicKey != null && !publicKey.trim().isEmpty() ? publicKey.trim() : null;
	}

	/**
	 * @return true when the IAM classes can be loaded
	 */
	public static boolean isIAMSupported() {
		try {
			WAFCommonUtil.forName(IAM_UTIL_CLASS);
			return true;
		}
		catch(ClassNotFoundException | LinkageError | RuntimeException e) {
			// the context class loader may be unset or may not see the agent's own classpath
		}
		try {
			Class.forName(IAM_UTIL_CLASS, false, AccountsImplUtil.class.getClassLoader());
			return true;
		}
		catch(ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	private static synchronized Properties getProperties() {
		File file = getPropertiesFile();
		if(file == null || !file.isFile()) {
			return new Properties();
		}
		long modifiedTime = file.lastModified();
		if(modifiedTime != propertiesModifiedTime) {
			Properties loaded = new Properties();
			try(InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			}
			catch(IOException e) {
				LOGGER.log(Level.SEVERE, "Reading service public keys from {0} failed: {1}", new Object[]{file, e.getMessage()});
				return properties;
			}
			properties = loaded;
			propertiesModifiedTime = modifiedTime;
		}
		return properties;
	}

	private static File getPropertiesFile() {
		if(propertiesFile == null) {
			try {
				File confDir = WAFCommonUtil.getConfDir();
				if(confDir != null) {
					propertiesFile = new File(confDir, WAF_PROPERTIES_FILE);
				}
			}
			catch(RuntimeException e) {
				// getConfDir fails when the class loader has no resource root
				LOGGER.log(Level.WARNING, "Conf directory not found: {0}", e.toString());
			}
		}
		return propertiesFile;
	}
}
