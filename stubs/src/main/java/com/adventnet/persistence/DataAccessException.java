// Stand-in for the persistence framework's DataAccessException (com.adventnet.persistence): only
// the members the WAF agent uses.
package com.adventnet.persistence;

/**
 * The checked exception a persistence operation, or an interceptor on it, fails with.
 */
public class DataAccessException extends Exception {

	public DataAccessException(String message) {
		super(message);
	}
}
