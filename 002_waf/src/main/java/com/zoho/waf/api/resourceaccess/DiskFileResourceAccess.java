package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.DiskFileResource;

/**
 * A file the app API created, read, updated or deleted.
 */
public class DiskFileResourceAccess extends CRUDResourceAccess<DiskFileResource, DiskFileResourceAccess> {

	public DiskFileResourceAccess(DiskFileResource resource, boolean create, boolean read, boolean update, boolean delete) {
		super(resource, create, read, update, delete);
	}
}
