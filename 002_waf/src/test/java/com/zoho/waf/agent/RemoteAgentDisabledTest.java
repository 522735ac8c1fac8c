/*
 * Edits the stub server's registration answer to AGENT_ENABLED false and starts a filter against
 * it. That filter hands even /admin, a path other tests see blocked, to the chain as the very
 * request object it received.
 */
package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.plugin.servlet.WAFFilter;

/**
 * An agent that the WAF server registers with AGENT_ENABLED false leaves requests alone.
 */
class RemoteAgentDisabledTest
{
	@AfterAll
	static void restore() throws Exception
	{
		RemoteAgentSetup.restore();
	}

	@Test
	void disabledAgentPassesRequestsUnwrapped() throws Exception
	{
		RemoteAgentSetup.start();
		// The edit is made before init, which is when the agent registers and receives this
		// answer.
		RemoteAgentSetup.editData("registration.json", "AGENT", "AGENT_ENABLED", false);
		WAFFilter filter = new WAFFilter();
		filter.init(RemoteAgentSetup.filterConfig());

		HttpServletRequest blockedPath = RemoteAgentSetup.request("/admin", "192.0.2.1");
		List<ServletRequest> passed = new ArrayList<>();
		filter.doFilter(blockedPath, RemoteAgentSetup.response(), (req, res) -> passed.add(req));
		assertSame(blockedPath, passed.get(0));
	}
}
