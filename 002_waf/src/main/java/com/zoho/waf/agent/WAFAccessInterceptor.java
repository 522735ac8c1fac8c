package com.zoho.waf.agent;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.validator.error.ValidationException;

/**
 * Checks the traffic of one protocol: what comes in and what goes out.
 */
public interface WAFAccessInterceptor<I, E> {
	public void interceptIngressTraffic(I ingress) throws ValidationException, ParseException;

	public void interceptEgressTraffic(E egress) throws ValidationException, ParseException;
}
