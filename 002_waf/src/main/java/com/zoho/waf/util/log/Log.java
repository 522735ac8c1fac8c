/*
 * Logs a message with its parameters at SEVERE level on the given logger.
 */
package com.zoho.waf.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	public static void severeLog(Logger logger, String message, Object[] params) {
		logger.log(Level.SEVERE, message, params);
	}
}
