package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.AppResource;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A resource (table, file, remote API) an app API touched. Accesses of the same resource are
 * folded into one while they wait to be sent to the WAF server.
 *
 * @param <R> the kind of resource
 * @param <A> the concrete access type, so that merge takes its own kind
 */
public abstract class ResourceAccess<R extends AppResource, A extends ResourceAccess<R, A>> implements DataFormattable {

	public static final String LAST_ACCESSED_TIME = "LAST_ACCESSED_TIME";
	public static final String ACCESS_COUNT = "ACCESS_COUNT";

	private final R resource;
	private long lastAccessedTime;
	private long accessCount = 1;

	protected ResourceAccess(R resource) {
		this.resource = resource;
		this.lastAccessedTime = System.currentTimeMillis();
	}

	public R getResource() {
		return resource;
	}

	/**
	 * Folds a later access of the same resource into this one.
	 */
	protected synchronized void merge(A other) {
		ResourceAccess<R, A> added = other;
		this.lastAccessedTime = Math.max(this.lastAccessedTime, added.lastAccessedTime);
		this.accessCount += added.accessCount;
	}

	/**
	 * The resource's own keys (NAME, TYPE, ...) plus the access details.
	 */
	@Override
	public synchronized DataFormat getData(FormatFactory formatter) {
		DataFormat data = resource.getData(formatter);
		data.put(LAST_ACCESSED_TIME, lastAccessedTime);
		data.put(ACCESS_COUNT, accessCount);
		return data;
	}
}
