/*
 * A Window that adds a fixed duration to the inherited threshold. equal compares both values, and
 * hash combines the parent's hashCode with the duration.
 */
package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.util.HashUtil;

public abstract class TimedWindow extends Window {

	protected final int duration;
	
	protected TimedWindow(int threshold, int duration) {
		super(threshold);
		this.duration = duration;
	}
	
	@Override
	public boolean equal(Object o) {
		if (this == o) return true;
		// Requires the exact same runtime class, so two different subclasses with equal numbers
		// never match.
		if (o == null || getClass() != o.getClass()) return false;
		TimedWindow that = (TimedWindow) o;
		if(this.threshold != that.threshold) return false;
		return this.duration == that.duration;
	}

	@Override
	public int hash() {
		return HashUtil.hash(super.hashCode(), duration);
	}
}
