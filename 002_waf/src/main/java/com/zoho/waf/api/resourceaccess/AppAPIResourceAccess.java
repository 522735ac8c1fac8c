package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.AppAPIResource;

/**
 * A call the app API made to an API of another server.
 */
public class AppAPIResourceAccess extends ResourceAccess<AppAPIResource, AppAPIResourceAccess> {

	public AppAPIResourceAccess(AppAPIResource resource) {
		super(resource);
	}
}
