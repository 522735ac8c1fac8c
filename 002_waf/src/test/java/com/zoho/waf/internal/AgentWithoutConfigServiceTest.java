/*
 * Hides the configuration service by installing a context class loader that refuses every class in
 * its package. It then starts SecurityFilter with the same cache setup as the sync switch test and
 * checks that the agent still comes up as SecurityFilterProperties.
 */
package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.internal.util.SASConfigUtil;

/**
 * Without the configuration service on the class path, SecurityFilter still starts.
 */
class AgentWithoutConfigServiceTest
{
	@Test
	void filterStartsWithoutTheConfigurationService() throws Exception
	{
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(parent)
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Names in the configuration service package fail as not found; all other names go
				// to the parent as usual.
				if(name.startsWith("com.zoho.conf."))
				{
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		});
		try
		{
			// isLoaded must report false once that package cannot be loaded through the context
			// loader.
			assertFalse(SASConfigUtil.isLoaded());
			AgentSyncSwitchTest.startSecurityFilter();
			assertTrue(WAFAgentProxy.getInstance() instanceof SecurityFilterProperties);
		}
		finally
		{
			// Restoring the original loader in finally keeps the refusing loader from leaking into
			// later tests on this thread.
			Thread.currentThread().setContextClassLoader(parent);
		}
	}
}
