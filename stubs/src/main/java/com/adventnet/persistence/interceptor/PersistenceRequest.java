// Stand-in for the persistence framework's PersistenceRequest
// (com.adventnet.persistence.interceptor): only the members the WAF agent calls.
package com.adventnet.persistence.interceptor;

import java.util.Set;

/**
 * One persistence operation handed to the interceptors: its operation type and the tables it
 * touches.
 */
public class PersistenceRequest {

	private final int operationType;
	private final Set<String> tableList;

	public PersistenceRequest(int operationType, Set<String> tableList) {
		this.operationType = operationType;
		this.tableList = tableList;
	}

	public int getOperationType() {
		return operationType;
	}

	public Set<String> getTableList() {
		return tableList;
	}
}
