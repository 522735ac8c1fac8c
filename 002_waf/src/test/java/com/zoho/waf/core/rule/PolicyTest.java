/*
 * Builds protection policies from JSON strings through the shared rule engine manager and checks
 * hand-built requests against each policy's rule set. The helpers policy and request wrap a rule
 * array, or a path and method, in fixed JSON envelopes. check asks the manager for a validator
 * over the rule set and runs it, so a blocked request surfaces as a ValidationException and a
 * passing one returns normally. The tests cover literal and pattern paths, nested rule sets,
 * rebuilding a policy from its own data, method case, expired and disabled rules, and a missing
 * traffic field. The last test follows an EVENT action through the event queue thread to the log
 * transfer logger.
 */
package com.zoho.waf.core.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.zoho.waf.core.event.WAFEventQueue;
import com.zoho.waf.core.event.rule.WAFHttpRequestRuleEvent;
import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.internal.transferapi.ZohoLogsTransferAPI;
import com.zoho.waf.util.DateUtil;
import com.zoho.waf.util.format.JSONDataFormat;

/**
 * A policy built from JSON, checked against requests built from data, as the interceptor checks
 * its rule set.
 */
class PolicyTest
{
	/**
	 * The same manager builds the policies and creates the validators that check them.
	 */
	private final RuleEngineManager manager = WAFDefaultRuleEngineManager.getInstance();

	/**
	 * Declares RuleException because the field initializer calling getInstance runs as part of
	 * this constructor.
	 */
	PolicyTest() throws RuleException
	{
	}

	private WAFProtectionPolicy policy(String rules) throws Exception
	{
		// Only RULE varies: the policy is always id 1, named p, enabled and ingress, and rules is
		// spliced in raw, so it must be a valid JSON array.
		return new WAFProtectionPolicy(manager, new JSONDataFormat(new JSONObject(
				"{\"POLICY_AUTO_ID\":\"1\",\"NAME\":\"p\",\"ENABLED\":true,\"TRAFFIC\":\"ingress\",\"RULE\":" + rules + "}")));
	}

	private static HttpRequest request(String path) throws Exception
	{
		// Defaults to the lower-case method get.
		return request(path, "get");
	}

	private static HttpRequest request(String path, String method) throws Exception
	{
		return new HttpRequest(new JSONDataFormat(new JSONObject("{\"DOMAIN\":\"app.example\",\"PATH\":\"" + path
				+ "\",\"METHOD\":\"" + method + "\",\"REMOTE_IP\":\"10.0.0.1\",\"PARAM\":[{\"NAME\":\"id\",\"VALUE\":\"7\"}]}")));
	}

	private void check(WAFPolicy policy, HttpRequest request) throws Exception
	{
		// A fresh validator is made on each call from the policy's current rule set; it throws
		// when a BLOCK action fires and returns normally otherwise.
		manager.getValidatorInstance(policy.getRuleSet(), request).validate();
	}

	@Test
	void blockRuleStopsMatchingRequestAndPassesOthers() throws Exception
	{
		WAFProtectionPolicy policy = policy("[{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"no-admin\",\"PATH\":\"/admin\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]");

		// The block surfaces as an action error whose cause carries the invalid-input code, so
		// both levels are checked.
		ValidationException blocked = assertThrows(ValidationException.class, () -> check(policy, request("/admin")));
		assertEquals(ValidatorErrorCode.ERROR_VALIDATION_ACTION, blocked.getErrorCode());
		assertEquals(ValidatorErrorCode.ERROR_INVALID_INPUT, ((ValidationException) blocked.getCause()).getErrorCode());
		// A path the rule does not name must pass without throwing.
		check(policy, request("/home"));
	}

	@Test
	void patternPathBlocksEveryPathItMatches() throws Exception
	{
		WAFProtectionPolicy policy = policy("[{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"no-admin\",\"PATH\":\"/admin/.*\",\"PATTERN\":true,\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]");

		// With PATTERN true, /admin/users matches /admin/.* but /home/admin/users does not, so the
		// pattern is not merely searched for anywhere inside the path.
		assertThrows(ValidationException.class, () -> check(policy, request("/admin/users")));
		check(policy, request("/home/admin/users"));
	}

	@Test
	void ruleSetInAPolicyBlocksWhenOneOfItsRulesMatches() throws Exception
	{
		WAFProtectionPolicy policy = policy("[{\"TYPE\":\"RULE_SET\",\"NAME\":\"no-admin\",\"EXPRESSION\":\"OR\",\"RULE\":[{\"TYPE\":\"HTTP_REQUEST\",\"PATH\":\"/admin\"},"
				+ "{\"TYPE\":\"HTTP_REQUEST\",\"PATH\":\"/root\"}],\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]");

		// OR joins the two inner rules, so /root alone is enough to trigger the set's BLOCK
		// action.
		assertThrows(ValidationException.class, () -> check(policy, request("/root")));
		check(policy, request("/home"));
	}

	@Test
	void policyReadBackFromItsDataStillBlocks() throws Exception
	{
		WAFProtectionPolicy policy = policy("[{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"no-admin\",\"PATH\":\"/admin\",\"METHOD\":\"GET\","
				+ "\"REMOTE_IP\":{\"TYPE\":\"IP\",\"OPERATOR\":\"range\",\"RANGE\":\"10.0.0.0-10.0.0.255\"},\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]");
		WAFProtectionPolicy copy = new WAFProtectionPolicy(manager, policy.getData(com.zoho.waf.util.format.FormatFactory.JSON));

		assertThrows(ValidationException.class, () -> check(copy, request("/admin")));
		check(copy, request("/home"));
	}

	@Test
	void literalMethodMatchesTheRequestMethodInAnyCase() throws Exception
	{
		WAFProtectionPolicy policy = policy("[{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"no-orders\",\"PATH\":\"/api/orders\",\"METHOD\":\"GET\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]");

		// A container gives "GET"; the rule keeps its literal method lower-cased
		assertThrows(ValidationException.class, () -> check(policy, request("/api/orders", "GET")));
		// POST differs from the rule's method, so the same path passes.
		check(policy, request("/api/orders", "POST"));
	}

	@Test
	void expiredAndDisabledRulesLeaveThePolicy() throws Exception
	{
		// One minute in the past, so the rule named old has already expired when the policy is
		// built.
		String past = DateUtil.toString(System.currentTimeMillis() - 60000);
		WAFProtectionPolicy policy = policy("[{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"old\",\"PATH\":\"/admin\",\"EXPIRY_TIME\":\"" + past
				+ "\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]},{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"off\",\"ENABLED\":false,\"PATH\":\"/admin\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]");

		// Both rules are left out of the rule set, which is empty and lets /admin through.
		assertEquals(0, policy.getRuleSet().getRules().size());
		check(policy, request("/admin"));
		// A copy, as a policy update makes, keeps them in the data it stores
		JSONObject copied = (JSONObject) new WAFProtectionPolicy.Builder(policy).build().getData(com.zoho.waf.util.format.FormatFactory.JSON).getOriginal();
		// Both entries remain in the stored RULE array even though neither is active.
		assertEquals(2, copied.getJSONArray("RULE").length());
	}

	@Test
	void policyWithoutTrafficIsRefused()
	{
		// The JSON holds only NAME, and the constructor refuses it with PolicyException.
		assertThrows(PolicyException.class, () -> new WAFProtectionPolicy(manager, new JSONDataFormat(new JSONObject("{\"NAME\":\"p\"}"))));
	}

	@Test
	void eventActionReachesTheLogTransfer() throws Exception
	{
		// The handler adds each published message to this list. The latch lets the test wait for
		// the first one, which is written from the queue thread.
		List<String> events = new ArrayList<>();
		CountDownLatch written = new CountDownLatch(1);
		// Events are observed by attaching a handler to the logger named after the log transfer
		// class.
		Logger transferLogger = Logger.getLogger(ZohoLogsTransferAPI.class.getName());
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				events.add(record.getMessage());
				written.countDown();
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		transferLogger.addHandler(handler);
		// The queue runs on its own daemon thread, so it cannot keep the JVM alive after the test.
		Thread queue = new Thread(new WAFEventQueue());
		queue.setDaemon(true);
		queue.start();
		WAFEventQueue.setEventQueueEnable(true);
		try
		{
			// Polls up to 100 times at 20 ms, about two seconds, for the queue to report running.
			// The loop ends either way, so a queue that never starts shows up later as the latch
			// timing out.
			for(int i = 0; i < 100 && !WAFEventQueue.isRunning(); i++)
			{
				Thread.sleep(20);
			}
			WAFProtectionPolicy policy = policy("[{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"watch\",\"PATH\":\"/admin\",\"ACTION\":[{\"TYPE\":\"EVENT\"}]}]");
			check(policy, request("/admin"));

			// Waits at most five seconds for the event to be published.
			assertTrue(written.await(5, TimeUnit.SECONDS));
			JSONObject event = new JSONObject(events.get(0));
			assertEquals("/admin", event.get("PATH"));
			assertEquals("get", event.get("METHOD"));
			assertEquals("10.0.0.1", event.get("REMOTE_IP"));
			assertTrue(event.getLong("CREATED_TIME") > 0, events.get(0));
			// The event carries this host's address as InetAddress.getLocalHost reports it.
			assertEquals(InetAddress.getLocalHost().getHostAddress(), event.get("HOST_IP_ADDRESS"));
			// Only PATH caused the match, so the matched fields list holds PATH alone.
			assertEquals("[PATH]", event.get("MATCHED_FIELDS"));
			// No response attached: the event is written without STATUS and reads back with -1
			WAFHttpRequestRuleEvent read = new WAFHttpRequestRuleEvent(manager, new JSONDataFormat(event));
			assertEquals(-1, read.getStatus());
			assertEquals("/admin", read.getPath());
		}
		finally
		{
			// Disabling the queue and removing the handler in finally keeps later tests from
			// publishing into this test's list.
			WAFEventQueue.setEventQueueEnable(false);
			transferLogger.removeHandler(handler);
		}
	}
}
