package com.zoho.waf.agent.egress;

import com.zoho.waf.util.error.GeneralException;

/**
 * Checks what the application sends or opens outward, such as a file or an outbound request.
 */
public interface WAFEgressInterceptor<T, F extends T> {
	public void interceptEgressTraffic(F egress) throws GeneralException;
}
