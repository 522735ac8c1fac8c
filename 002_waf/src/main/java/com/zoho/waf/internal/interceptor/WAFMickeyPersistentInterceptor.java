/*
 * Persistence interceptor that, for each request whose operation type is not 604, records one DB
 * resource access per table name on the current transaction's app API when resource-access
 * discovery is enabled. Recording is only a side effect: the returned value always comes from the
 * base interceptor's process.
 */
package com.zoho.waf.internal.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.interceptor.BasePersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.api.WAFAppAPI;

import java.util.Set;

public class WAFMickeyPersistentInterceptor extends BasePersistenceInterceptor {

	public String getInterceptorName() {
		return WAFMickeyPersistentInterceptor.class.getName();
	}

	@Override
	public Object process(PersistenceRequest prequest) throws DataAccessException {
		if (prequest.getOperationType() != 604) {
			WAFAppAPI appAPI = WAFAPITransaction.getInstance().getCurrentAppAPI();
			if (appAPI != null && appAPI.isResourceAccessDiscoveryEnabled()) {
				Set<String> tableList = prequest.getTableList();
				// A null table list skips recording, but the request is still processed below.
				if (tableList != null) {
					for (String tableName : tableList) {
						MickeyDBResourceAccess dbAccess = new MickeyDBResourceAccess(tableName, prequest.getOperationType());
						appAPI.addDBResourceAccess(dbAccess);
					}
				}
			}
		}
		return super.process(prequest);
	}
}
