package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.AppResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The accesses of one resource type an app API made since they were last sent, one entry a
 * resource. Safe for the request threads that add and the notifier that drains.
 */
public class ResourceAccessCollection<T extends ResourceAccess<?, T>> {

	private static final Logger LOGGER = Logger.getLogger(ResourceAccessCollection.class.getName());

	private final AppResource.RESOURCE_TYPE resourceType;
	private final Map<AppResource, T> accesses = new ConcurrentHashMap<>();

	public ResourceAccessCollection(AppResource.RESOURCE_TYPE resourceType) {
		this.resourceType = resourceType;
	}

	public void add(T access) {
		accesses.merge(access.getResource(), access, (stored, added) -> {
			stored.merge(added);
			return stored;
		});
	}

	/**
	 * Hands over every access stored so far and forgets it. Handed-over accesses are removed, so
	 * none is sent twice; the time is not used to filter, since accesses recorded while the
	 * previous batch was being sent carry a time before it.
	 */
	public Collection<T> clearAndGetStoredResourceAccesses(long lastNotifiedTime) {
		Collection<T> stored = new ArrayList<>();
		for (AppResource resource : accesses.keySet()) {
			T access = accesses.remove(resource);
			if (access != null) {
				stored.add(access);
			}
		}
		LOGGER.log(Level.FINE, "{0} {1} resource accesses handed over (last notified at {2})", new Object[] {stored.size(), resourceType, lastNotifiedTime});
		return stored;
	}
}
