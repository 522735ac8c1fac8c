package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.DiskFileResource;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A file the app API created, read, updated or deleted.
 */
public class DiskFileResourceAccess extends ResourceAccess<DiskFileResource, DiskFileResourceAccess> {

	private boolean create;
	private boolean read;
	private boolean update;
	private boolean delete;

	public DiskFileResourceAccess(DiskFileResource resource, boolean create, boolean read, boolean update, boolean delete) {
		super(resource);
		this.create = create;
		this.read = read;
		this.update = update;
		this.delete = delete;
	}

	@Override
	protected synchronized void merge(DiskFileResourceAccess other) {
		super.merge(other);
		this.create |= other.create;
		this.read |= other.read;
		this.update |= other.update;
		this.delete |= other.delete;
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
