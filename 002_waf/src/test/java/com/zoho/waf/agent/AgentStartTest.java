/*
 * Starts the agent once for the class from conf/waf.properties and checks what it loaded from the
 * sample configuration. It then checks WAFCommonUtil's conf-directory and resource lookups, the
 * refusal of a second init, and the rerun of a scheduled task that throws. The agent can be
 * initialised only once per JVM, so the init in @BeforeAll is the one the other tests rely on.
 */
package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * The agent started from the sample conf directory, as WAFFilter starts it.
 */
class AgentStartTest
{
	private static WAFAgentProxy agent;

	@BeforeAll
	static void start() throws Exception
	{
		WAFAgentProxy.init(new WAFAgentPropertiesConfigImpl(WAFCommonUtil.getConfDir() + "/waf.properties"));
		agent = WAFAgentProxy.getInstance();
	}

	@Test
	void sampleConfigurationIsLoaded() throws Exception
	{
		WAFApp app = agent.getWAFApp();
		assertEquals("sample", app.getName());
		assertEquals(1, app.getAppAutoId());
		assertEquals("1", agent.getWAFPortal().getPortalID());
		assertEquals(9, app.getAppAPIConfiguration().getInstance(agent, APIDefinition.PROTOCOL.HTTP).getConfigurations().size());
		assertNotNull(agent.getDefaultProtections().getMethodProtectionRule());
		assertNotNull(agent.getDefaultProtections().getPathTraversalProtectionRule());
		assertNotNull(agent.getDefaultParameter("lang"));
		assertNotNull(agent.getDefaultHeader("user-agent"));
		assertTrue(agent.getWAFAppRegex("digits").matcher("42").matches());
		assertTrue(agent.isEnabledAPISecurity());
		assertFalse(agent.isApiDiscoveryEnabled());
		assertTrue(agent.getWAFAgent().isAgentEnabled());
		assertFalse(agent.isValidRemoteHost());
		assertNull(agent.getSystemAuthKey());
	}

	@Test
	void confDirIsNullWhenTheAppRunsFromJarsOnly() throws Exception
	{
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A loader holding only the servlet API jar, with no parent but the bootstrap loader, sees
		// none of the test classpath; set as the thread's context loader, it makes both conf
		// lookups return null.
		URL jar = Servlet.class.getProtectionDomain().getCodeSource().getLocation();
		try(URLClassLoader jarsOnly = new URLClassLoader(new URL[] {jar}, null))
		{
			thread.setContextClassLoader(jarsOnly);
			assertNull(WAFCommonUtil.getConfDir());
			assertNull(WAFCommonUtil.getConfigurationDir(false));
		}
		finally
		{
			// The original loader is put back so later tests on this thread find the conf
			// directory again.
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void resourceIsFoundInTheResourcesDir() throws Exception
	{
		// The file is written under the resources directory at the package path of AgentStartTest,
		// so the bare name passed with that class below resolves to it.
		File file = new File(WAFCommonUtil.getResourcesDir(), "com/zoho/waf/agent/start-resource.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "found");
		try(InputStream in = WAFCommonUtil.getResourceAsStream(AgentStartTest.class, "start-resource.txt"))
		{
			assertEquals("found", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	void secondInitIsRefused()
	{
		// init already ran in @BeforeAll, so this call must fail with AGENT_ALREADY_INITIALIZED.
		WAFAgentException again = assertThrows(WAFAgentException.class,
				() -> WAFAgentProxy.init(new WAFAgentPropertiesConfigImpl(WAFCommonUtil.getConfDir() + "/waf.properties")));
		assertEquals(WAFAgentException.WAFAgentErrorCode.AGENT_ALREADY_INITIALIZED, again.getErrorCode());
	}

	@Test
	void scheduledTaskRunsAgainAfterARunThatThrows() throws Exception
	{
		// Two counts: the first run takes the latch to 1 and throws, and the second takes it to 0.
		// await succeeds only if the task is run again after the exception.
		CountDownLatch runs = new CountDownLatch(2);
		WAFAgentScheduleTask task = new WAFAgentScheduleTask("fails-once", 10)
		{
			@Override
			protected void process()
			{
				runs.countDown();
				if(runs.getCount() == 1)
				{
					throw new IllegalStateException("first run fails");
				}
			}
		};
		task.start();
		try
		{
			assertTrue(runs.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			// The task is stopped in finally so it does not keep running into other tests when the
			// wait times out.
			task.stop();
		}
	}
}
