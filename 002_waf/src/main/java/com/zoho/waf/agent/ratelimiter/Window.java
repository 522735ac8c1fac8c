package com.zoho.waf.agent.ratelimiter;

/**
 * A rate limit window: how many hits it allows. Subclasses compare windows through equal and
 * hash; equals and hashCode are left to Object, since TimedWindow.hash mixes in
 * super.hashCode().
 */
public abstract class Window {

	protected final int threshold;

	protected Window(int threshold) {
		this.threshold = threshold;
	}

	public abstract boolean equal(Object o);

	public abstract int hash();
}
