package com.zoho.waf.agent;

import java.util.Map;

/**
 * A callback that an instrumentation library calls with the parameters of the instrumented call.
 */
public interface WAFExecutor {
	public void call(Map<String, Object> params);
}
