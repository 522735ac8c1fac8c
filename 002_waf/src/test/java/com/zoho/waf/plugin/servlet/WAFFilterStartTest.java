package com.zoho.waf.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.WAFAgentProxy;

/**
 * WAFFilter started without agentv0-config-file: the agent starts from the sample conf as before,
 * with no legacy V0 agent.
 */
class WAFFilterStartTest
{
	@Test
	void startsWithoutTheLegacyAgent() throws Exception
	{
		new WAFFilter().init(ServletFakes.filterConfig(Map.of()));
		WAFAgentProxy agent = WAFAgentProxy.getInstance();
		assertEquals("sample", agent.getWAFApp().getName());
		assertNull(agent.getWAFAgentV0());
	}
}
