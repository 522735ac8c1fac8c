/*
 * Builds single rules from JSON through the shared rule engine manager, runs each with
 * Validator.validate and reads isMatched from the result. The parameterized case covers the value
 * operators on string, int, long and boolean types. The other tests cover rule sets joined by AND,
 * OR or a tag expression, IP ranges and the internal flag, and learning mode. They also cover
 * array and CSV container rules and an HTTP request rule whose parts are joined by OR. Each test
 * builds its rules fresh, so only the manager is shared between tests.
 */
package com.zoho.waf.core.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;

/**
 * The rules the policies rest on, each checked through Validator.validate as the validators
 * check their sub-rules.
 */
class RuleEngineTest
{
	/**
	 * Turns JSON into rules; validation itself goes through the static Validator.validate.
	 */
	private final RuleEngineManager manager = WAFDefaultRuleEngineManager.getInstance();

	/**
	 * Declares RuleException because the field initializer calling getInstance runs as part of
	 * this constructor.
	 */
	RuleEngineTest() throws RuleException
	{
	}

	private Rule rule(String json) throws Exception
	{
		// A rule with no TYPE comes back as a ValueRule, as the cast in the learning test relies
		// on.
		return manager.getRuleInstance(new JSONDataFormat(new JSONObject(json)));
	}

	private static HttpRequest request(String path, String method) throws Exception
	{
		// Unlike the policy tests, no REMOTE_IP or PARAM is set; only path and method are given.
		return new HttpRequest(new JSONDataFormat(new JSONObject("{\"DOMAIN\":\"app.example\",\"PATH\":\"" + path + "\",\"METHOD\":\"" + method + "\"}")));
	}

	private boolean matches(Rule rule, Object input) throws Exception
	{
		// Only isMatched is read; any other detail in the result is ignored.
		return Validator.validate(rule, input).isMatched();
	}

	/**
	 * Columns are split on the pipe. The quote character is the double quote, so the single quotes
	 * inside the JSON, which org.json accepts, are not taken as CSV quoting. For example,
	 * regex_match rejects 12a because the whole input must match, while regex_find accepts a1b for
	 * its inner digit. The list get,post is split on commas, so post is in it and put is not.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '"', value = {
			"{'OPERATOR':'eq','VALUE':'abc'}                          | abc       | true",
			"{'OPERATOR':'eq','VALUE':'abc'}                          | abd       | false",
			"{'OPERATOR':'=','VALUE':'abc','IGNORE_CASE':true}        | ABC       | true",
			"{'OPERATOR':'ne','VALUE':'abc'}                          | abc       | false",
			"{'OPERATOR':'contains','VALUE':'min'}                    | admin     | true",
			"{'OPERATOR':'not_contains','VALUE':'min'}                | admin     | false",
			"{'OPERATOR':'not_contains','VALUE':'min'}                | user      | true",
			"{'OPERATOR':'starts_with','VALUE':'/api'}                | /api/x    | true",
			"{'OPERATOR':'ends_with','VALUE':'.php'}                  | a.php     | true",
			"{'OPERATOR':'ends_with','VALUE':'.php'}                  | a.jsp     | false",
			"{'OPERATOR':'in','VALUE':'get,post'}                     | post      | true",
			"{'OPERATOR':'in','VALUE':'get,post'}                     | put       | false",
			"{'OPERATOR':'not_in','VALUE':'get,post'}                 | put       | true",
			"{'OPERATOR':'not_in','VALUE':'get,post'}                 | get       | false",
			"{'OPERATOR':'regex_match','VALUE':'[0-9]+'}              | 123       | true",
			"{'OPERATOR':'regex_match','VALUE':'[0-9]+'}              | 12a       | false",
			"{'OPERATOR':'regex_find','VALUE':'[0-9]+'}               | a1b       | true",
			"{'OPERATOR':'has','MAX_LENGTH':3}                        | abcd      | false",
			"{'OPERATOR':'has','MIN_LENGTH':2}                        | a         | false",
			"{'TYPE':'int','OPERATOR':'lt','VALUE':'10'}              | 7         | true",
			"{'TYPE':'int','OPERATOR':'ge','VALUE':'10'}              | 7         | false",
			"{'TYPE':'long','OPERATOR':'range','RANGE':'1-5,0-100'}   | 5         | true",
			"{'TYPE':'long','OPERATOR':'range','RANGE':'1-5'}         | 6         | false",
			"{'TYPE':'boolean','VALUE':'true'}                        | true      | true",
			"{'TYPE':'boolean','VALUE':'true'}                        | false     | false"})
	void operatorsCompareTheInputWithTheReference(String rule, String input, boolean expected) throws Exception
	{
		// JUnit converts the third column to the boolean parameter.
		assertEquals(expected, matches(rule(rule), input));
	}

	@Test
	void ruleSetsJoinTheirRulesByAndOrOrATagExpression() throws Exception
	{
		// There are three tagged rules: short means at most 5 characters, abc a prefix and xyz a
		// suffix. The expression refers to the rules by these tags.
		String rules = "\"RULE\":[{\"TAG\":\"short\",\"OPERATOR\":\"has\",\"MAX_LENGTH\":5},"
				+ "{\"TAG\":\"abc\",\"OPERATOR\":\"starts_with\",\"VALUE\":\"abc\"},{\"TAG\":\"xyz\",\"OPERATOR\":\"ends_with\",\"VALUE\":\"xyz\"}]";
		Rule and = rule("{\"TYPE\":\"RULE_SET\",\"EXPRESSION\":\"AND\"," + rules + "}");
		Rule or = rule("{\"TYPE\":\"RULE_SET\",\"EXPRESSION\":\"OR\"," + rules + "}");
		Rule expression = rule("{\"TYPE\":\"RULE_SET\",\"EXPRESSION\":\"short AND (abc OR xyz)\"," + rules + "}");

		// abxyz has 5 characters and ends in xyz but does not start with abc, so AND fails and OR
		// succeeds.
		assertTrue(matches(and, "abxyz") == false && matches(or, "abxyz"));
		// abcd is short and starts with abc.
		assertTrue(matches(expression, "abcd"));
		// qxyz is short and ends with xyz.
		assertTrue(matches(expression, "qxyz"));
		// abcdefxyz has both the prefix and the suffix, but at 9 characters it fails short.
		assertFalse(matches(expression, "abcdefxyz"));
		// qq is short but has neither the prefix nor the suffix.
		assertFalse(matches(expression, "qq"));
	}

	@Test
	void ipRulesCheckRangesAndFlags() throws Exception
	{
		Rule range = rule("{\"TYPE\":\"IP\",\"OPERATOR\":\"range\",\"RANGE\":\"10.0.0.0-10.0.0.255\"}");
		assertTrue(matches(range, "10.0.0.7"));
		assertFalse(matches(range, "10.0.1.7"));
		// The IPv6 address is not matched by the IPv4 range.
		assertFalse(matches(range, "2001:db8::1"));
		Rule range6 = rule("{\"TYPE\":\"IP\",\"OPERATOR\":\"range\",\"RANGE\":\"2001:db8::-2001:db8::ff\"}");
		assertTrue(matches(range6, "2001:db8::1"));
		// 2001:db9::1 lies past the upper bound 2001:db8::ff.
		assertFalse(matches(range6, "2001:db9::1"));

		Rule internal = rule("{\"TYPE\":\"IP_RULE\",\"INTERNAL\":true}");
		assertTrue(matches(internal, "192.168.1.4"));
		assertFalse(matches(internal, "8.8.8.8"));
	}

	@Test
	void learningModeTakesANewValueAndKeepsItInItsData() throws Exception
	{
		ValueRule learning = (ValueRule) rule("{\"NAME\":\"method\",\"MODE\":\"learning\",\"OPERATOR\":\"eq\",\"VALUE\":\"get\"}");
		// In learning mode an unlisted value matches and is added to the reference, so the
		// reference grows from [get] to [get, post].
		assertTrue(matches(learning, "post"));
		assertEquals(List.of("get", "post"), learning.getReference());

		JSONObject learned = (JSONObject) learning.getData(FormatFactory.JSON).getOriginal();
		// Dropping MODE turns the learned data into an enforcing rule whose reference now holds
		// both values.
		learned.remove("MODE");
		Rule enforced = rule(learned.toString());
		assertTrue(matches(enforced, "post"));
		// put was never learned, so the enforcing rule rejects it.
		assertFalse(matches(enforced, "put"));
	}

	@Test
	void arrayRuleChecksItsSizeAndEachItem() throws Exception
	{
		// Each element goes through an index-value pair rule whose value must be all digits, and
		// MAX_SIZE caps the element count at 2.
		Rule digits = rule("{\"TYPE\":\"ARRAY\",\"MAX_SIZE\":2,\"ITEM_RULE\":{\"TYPE\":\"INDEX_VALUE_PAIR\","
				+ "\"VALUE\":{\"OPERATOR\":\"regex_match\",\"VALUE\":\"[0-9]+\"}}}");
		assertTrue(matches(digits, new String[] {"1", "22"}));
		assertFalse(matches(digits, new String[] {"1", "x"}));
		// Three elements exceed MAX_SIZE even though each one is a digit.
		assertFalse(matches(digits, new String[] {"1", "2", "3"}));

		// A rule per index: the result of a failing item reports the item's rule as not matched
		Rule byIndex = rule("{\"TYPE\":\"ARRAY\",\"ITEM_RULE\":{\"TYPE\":\"INDEX_VALUE_PAIR_SET\",\"RULE\":[{\"TYPE\":\"INDEX_VALUE_PAIR\","
				+ "\"INDEX\":0,\"VALUE\":{\"OPERATOR\":\"regex_match\",\"VALUE\":\"[0-9]+\"}}]}}");
		assertTrue(matches(byIndex, new String[] {"1"}));
		// The result's text form is checked for having no matched=true entry for the failed item.
		assertFalse(Validator.validate(byIndex, new String[] {"x"}).toString().contains("matched=true"));
	}

	@Test
	void csvRuleChecksEachRowByItsHeader() throws Exception
	{
		// The first line is the header, and each later row is keyed by the header names before the
		// key-value set checks it: id must be digits and name must be present.
		Rule csv = rule("{\"TYPE\":\"CSV\",\"ITEM_RULE\":{\"TYPE\":\"KEY_VALUE_PAIR_SET\",\"RULE\":["
				+ "{\"TYPE\":\"KEY_VALUE_PAIR\",\"KEY\":\"id\",\"VALUE\":{\"OPERATOR\":\"regex_match\",\"VALUE\":\"[0-9]+\"}},"
				+ "{\"TYPE\":\"KEY_VALUE_PAIR\",\"KEY\":\"name\",\"VALUE\":{\"OPERATOR\":\"has\"}}]}}");
		assertTrue(matches(csv, "id,name\n1,ann\n"));
		assertFalse(matches(csv, "id,name\nx,ann\n"));
		// The third row, 2, has no name column, so the set fails for that row.
		assertFalse(matches(csv, "id,name\n1,ann\n2\n"));
	}

	@Test
	void orRuleOnARequestFailsWhenNoneOfItsPartsMatches() throws Exception
	{
		// EXPRESSION OR joins the PATH and METHOD conditions, so /admin with get matches on the
		// path alone.
		Rule either = rule("{\"TYPE\":\"HTTP_REQUEST\",\"EXPRESSION\":\"OR\",\"PATH\":\"/admin\",\"METHOD\":\"post\"}");
		assertTrue(matches(either, request("/admin", "get")));
		// /home with get matches neither part.
		assertFalse(matches(either, request("/home", "get")));
	}
}
