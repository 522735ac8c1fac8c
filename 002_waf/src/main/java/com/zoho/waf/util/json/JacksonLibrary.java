package com.zoho.waf.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

/**
 * The agent's one Jackson mapper; it knows the org.json types.
 */
public class JacksonLibrary {
	public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JsonOrgModule());
}
