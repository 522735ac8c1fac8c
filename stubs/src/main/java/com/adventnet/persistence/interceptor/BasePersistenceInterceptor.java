// Stand-in for the persistence framework's BasePersistenceInterceptor
// (com.adventnet.persistence.interceptor): only the members the WAF agent calls.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;

/**
 * The framework calls process(request) on each registered interceptor. A subclass does its work
 * and then calls super.process to let the operation go on.
 */
public abstract class BasePersistenceInterceptor {

	/**
	 * The stand-in has no persistence layer under the interceptors, so the request ends here with
	 * no result.
	 */
	public Object process(PersistenceRequest request) throws DataAccessException {
		return null;
	}
}
