/*
 * Tests that the JSON and XML data formats both answer to upper-case underscore keys, and that the
 * XML form maps them to lower-case hyphen names. They also check that a format written through the
 * XML factory reads back after serializing, that a URL type built from data keeps query values as
 * arrays, and that a converter carries values between JSON and XML. Each test builds its input
 * inline, and the converterTo helper supplies the converter's output instances and nested objects.
 */
package com.zoho.waf.util.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.zoho.waf.core.type.Url;
import com.zoho.waf.core.type.def.UrlDefinition;
import com.zoho.waf.core.type.util.TypeInstanceUtil;
import com.zoho.waf.util.XMLUtil;

class DataFormatTest
{
	/**
	 * Collects each item's NAME in iteration order, so the list assertions check both content and
	 * order.
	 */
	private static List<String> names(Collection<DataFormat> items)
	{
		List<String> names = new ArrayList<>();
		items.forEach(item -> names.add(item.getString("NAME")));
		return names;
	}

	@Test
	void jsonReadsAttributesChildrenAndLists() throws Exception
	{
		DataFormat data = new JSONDataFormat(new JSONObject(
				"{\"NAME\":\"app\",\"PORT\":8080,\"BODY\":{\"TYPE\":\"JSON\"},\"RULE\":[{\"NAME\":\"r1\"},{\"NAME\":\"r2\"}]}"));

		assertEquals("app", data.getString("NAME"));
		// getString gives null for the numeric PORT while get returns the integer, so getString
		// does not turn non-strings into text.
		assertNull(data.getString("PORT"));
		assertEquals(8080, data.get("PORT"));
		assertEquals("JSON", data.getFirstChildAsFormat("BODY").getString("TYPE"));
		assertEquals(List.of("r1", "r2"), names(data.getAllChildAsFormat("RULE")));
		DataFormatIterator rules = data.getAllChildFormatIterator("RULE");
		assertEquals("r1", rules.next().getString("NAME"));
		assertEquals("r2", rules.next().getString("NAME"));
		assertFalse(rules.hasNext());
		// A key missing from the object gives null, not an empty collection.
		assertNull(data.getAllChildAsFormat("PARAM"));
	}

	@Test
	void xmlReadsAttributesChildrenAndListsUnderLowerCaseHyphenKeys() throws Exception
	{
		DataFormat data = new XMLDataFormat(XMLUtil.parse(
				"<app app-auto-id=\"5\"><body type=\"json\"/><default-param name=\"p1\"/><default-param name=\"p2\"/></app>")
				.getDocumentElement());

		// APP_AUTO_ID is found as the attribute app-auto-id, and its value stays the string "5".
		assertEquals("5", data.getString("APP_AUTO_ID"));
		// BODY is a child element, not an attribute, so getString finds nothing for it.
		assertNull(data.getString("BODY"));
		assertEquals("json", data.getChildFormat("BODY").getString("TYPE"));
		assertEquals(List.of("p1", "p2"), names(data.getAllChildAsFormat("DEFAULT_PARAM")));
		DataFormatIterator params = data.getAllChildFormatIterator("DEFAULT_PARAM");
		assertEquals("p1", params.next().getString("NAME"));
		assertTrue(params.hasNext());
		// A missing list gives null here, yet its iterator below is empty rather than null.
		assertNull(data.getAllChildAsFormat("DEFAULT_COOKIE"));
		assertFalse(data.getAllChildFormatIterator("DEFAULT_COOKIE").hasNext());
	}

	@Test
	void xmlWrittenByItsFactoryReadsBack() throws Exception
	{
		DataFormat data = FormatFactory.XML.newInstance();
		data.put("PORTAL_ID", "p1");
		// A null value is put, and the round trip below asserts that no SKIPPED attribute comes
		// back.
		data.put("SKIPPED", null);
		List<DataFormat> regexes = new ArrayList<>();
		for(String name : new String[] {"digits", "words"})
		{
			DataFormat regex = FormatFactory.XML.newInstance();
			regex.put("NAME", name);
			regexes.add(regex);
		}
		data.putChildViaFormat("REGEX", regexes);

		// The written DOM node is turned into text and parsed again, so the checks see only what
		// the serialized XML carries.
		DataFormat read = new XMLDataFormat(XMLUtil.parse(XMLUtil.toString((org.w3c.dom.Node) data.getOriginal())).getDocumentElement());
		// Looking up by the hyphen name also works, which shows that put stored PORTAL_ID as the
		// attribute portal-id.
		assertEquals("p1", read.getString("portal-id"));
		assertNull(read.getString("SKIPPED"));
		assertEquals(List.of("digits", "words"), names(read.getAllChildAsFormat("REGEX")));
	}

	@Test
	void urlFromDataKeepsItsQueryParametersAsArrays() throws Exception
	{
		Url url = (Url) TypeInstanceUtil.getInstance(new JSONDataFormat(new JSONObject(
				"{\"TYPE\":\"URL\",\"PATH\":\"/find\",\"QUERY_STRING\":{\"ITEM\":[{\"KEY\":\"q\",\"VALUE\":\"abc\"}]}}")));
		Map<String, String[]> query = (Map<String, String[]>) url.getParsedComponentValue(UrlDefinition.URL_COMPONENTS.QUERY_STRING).getValue();
		// The array is wrapped in a list so that assertEquals compares its elements, not array
		// identity.
		assertEquals(List.of("abc"), List.of(query.get("q")));
	}

	private static DataFormatConverter converterTo(FormatFactory output)
	{
		return new DataFormatConverter()
		{
			@Override
			protected DataFormat getNewOutputInstance()
			{
				return output.newInstance();
			}

			@Override
			protected Object getOutputFormat(String key, DataFormat format)
			{
				// Nested children go into the output as their underlying object: a JSONObject or a
				// DOM node.
				return format.getOriginal();
			}
		};
	}

	@Test
	void converterCarriesValuesBetweenJsonAndXml() throws Exception
	{
		DataFormatConverter toXML = converterTo(FormatFactory.XML);
		toXML.setInput(new JSONDataFormat(new JSONObject("{\"FIRST_NAME\":\"ann\",\"AGE\":\"7\"}")));
		DataFormat xml = toXML.getOutput();
		// Reading the DOM attribute directly shows that FIRST_NAME was written as first-name.
		assertEquals("ann", ((org.w3c.dom.Element) xml.getOriginal()).getAttribute("first-name"));
		assertEquals("7", xml.getString("AGE"));

		DataFormatConverter toJSON = converterTo(FormatFactory.JSON);
		toJSON.setInput(xml);
		JSONObject json = (JSONObject) toJSON.getOutput().getOriginal();
		// Converted back from XML, the JSON keeps the hyphenated lower-case names, and a length of
		// 2 shows no extra keys were added.
		assertEquals("ann", json.getString("first-name"));
		assertEquals("7", json.getString("age"));
		assertEquals(2, json.length());
	}

	@Test
	void converterNestsJsonChildren() throws Exception
	{
		DataFormatConverter toJSON = converterTo(FormatFactory.JSON);
		toJSON.setInput(new JSONDataFormat(new JSONObject("{\"NAME\":\"p\",\"RULE\":[{\"NAME\":\"r1\"},{\"NAME\":\"r2\"}],\"BODY\":{\"TYPE\":\"JSON\"}}")));
		DataFormat json = toJSON.getOutput();
		assertEquals("p", json.getString("NAME"));
		assertEquals(List.of("r1", "r2"), names(json.getAllChildAsFormat("RULE")));
		// The single BODY object comes out as an array holding one object.
		assertEquals("JSON", ((JSONObject) json.getOriginal()).getJSONArray("BODY").getJSONObject(0).getString("TYPE"));
	}
}
