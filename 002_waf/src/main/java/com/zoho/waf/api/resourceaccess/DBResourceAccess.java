package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.DBResource;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A table the app API created rows in, read, updated or deleted from. Persistence layers subclass
 * it to map their own operation codes onto these flags.
 */
public class DBResourceAccess extends ResourceAccess<DBResource, DBResourceAccess> {

	private boolean create;
	private boolean read;
	private boolean update;
	private boolean delete;

	public DBResourceAccess(DBResource resource, boolean create, boolean read, boolean update, boolean delete) {
		super(resource);
		this.create = create;
		this.read = read;
		this.update = update;
		this.delete = delete;
	}

	@Override
	protected synchronized void merge(DBResourceAccess other) {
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
