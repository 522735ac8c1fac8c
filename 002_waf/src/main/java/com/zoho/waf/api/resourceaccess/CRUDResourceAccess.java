package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.AppResource;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * An access that created, read, updated or deleted in a resource (a table, a file); merged accesses
 * keep every kind seen.
 */
public abstract class CRUDResourceAccess<R extends AppResource, A extends CRUDResourceAccess<R, A>> extends ResourceAccess<R, A> {

	private boolean create;
	private boolean read;
	private boolean update;
	private boolean delete;

	protected CRUDResourceAccess(R resource, boolean create, boolean read, boolean update, boolean delete) {
		super(resource);
		this.create = create;
		this.read = read;
		this.update = update;
		this.delete = delete;
	}

	@Override
	protected synchronized void merge(A other) {
		super.merge(other);
		CRUDResourceAccess<R, A> added = other;
		this.create |= added.create;
		this.read |= added.read;
		this.update |= added.update;
		this.delete |= added.delete;
	}

	@Override
	public synchronized DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put("CREATE", create);
		data.put("READ", read);
		data.put("UPDATE", update);
		data.put("DELETE", delete);
		return data;
	}
}
