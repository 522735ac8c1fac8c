/*
 * Checks two start-up failures by their error codes. The first is a properties path that does not
 * exist. The second is a conf directory whose WAF/apis folder is swapped for an empty one during
 * init.
 */
package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * Start-up errors: no settings, and a configuration without any API.
 */
class AgentStartErrorTest
{
	@Test
	void missingPropertiesMeansNotConfigured()
	{
		WAFAgentException missing = assertThrows(WAFAgentException.class,
				() -> new WAFAgentPropertiesConfigImpl(new File(WAFCommonUtil.getConfDir(), "absent.properties").getPath()));
		assertEquals(WAFAgentException.WAFAgentErrorCode.AGENT_NOT_CONFIGURED, missing.getErrorCode());
	}

	@Test
	void configurationWithoutApisDoesNotStart() throws Exception
	{
		File apis = new File(WAFCommonUtil.getConfDir(), "WAF/apis");
		File hidden = new File(WAFCommonUtil.getConfDir(), "WAF/apis-hidden");
		// Same path as apis: once the real folder is renamed away, an empty directory takes its
		// place for the start.
		File empty = new File(apis.getParentFile(), "apis");
		assertEquals(true, apis.renameTo(hidden));
		try
		{
			empty.mkdir();
			WAFAgentException failed = assertThrows(WAFAgentException.class,
					() -> WAFAgentProxy.init(new WAFAgentPropertiesConfigImpl(WAFCommonUtil.getConfDir() + "/waf.properties")));
			assertEquals(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, failed.getErrorCode());
			assertFalse(WAFAgentProxy.isInstanceInitialised());
		}
		finally
		{
			// The empty directory is removed first so the renamed folder can move back to its own
			// name; both steps run even when an assertion fails.
			empty.delete();
			hidden.renameTo(apis);
		}
	}
}
