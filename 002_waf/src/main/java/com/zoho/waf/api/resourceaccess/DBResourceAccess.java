package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.DBResource;

/**
 * A table the app API created rows in, read, updated or deleted from. Persistence layers subclass
 * it to map their own operation codes onto these flags.
 */
public class DBResourceAccess extends CRUDResourceAccess<DBResource, DBResourceAccess> {

	public DBResourceAccess(DBResource resource, boolean create, boolean read, boolean update, boolean delete) {
		super(resource, create, read, update, delete);
	}
}
