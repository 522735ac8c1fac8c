package com.zoho.waf.util;

/**
 * Measures the time since it was started, in milliseconds.
 */
public class ExecutionTimer {
	private final long startTime;

	private ExecutionTimer() {
		this.startTime = System.currentTimeMillis();
	}

	public static ExecutionTimer startInstance() {
		return new ExecutionTimer();
	}

	public long getExecutionTime() {
		return System.currentTimeMillis() - startTime;
	}
}
