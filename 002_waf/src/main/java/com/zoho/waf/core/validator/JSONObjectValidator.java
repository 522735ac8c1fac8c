package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.util.Set;

import org.json.JSONObject;

public class JSONObjectValidator extends MapValidator {

    JSONObject jsonObject;

    /**
     * Initialises JSONObjectValidator with the specified rule based on input violates size or schema
     *
     * @param rule
     * @param input
     */

    public JSONObjectValidator(CollectionInputRule rule, Object input) {
        super(rule, input);
    }

    @Override
    protected void parse() throws ParseException {
        // A JSONObject is used as is, and a String is parsed by org.json, where malformed text
        // throws the unchecked JSONException. Other input leaves jsonObject null.
        if (input instanceof JSONObject) {
            jsonObject = (JSONObject) input;
        } else if (input instanceof String) {
            jsonObject = new JSONObject((String) input);
        }
    }

    @Override
    protected Object getParsedObject() throws ParseException {
        return getJSONObject();
    }

    /**
     * Formats the parsed input as JSONObject
     *
     * @return JSONObject holding the parsed input
     * @throws ParseException
     */
    public JSONObject getJSONObject() throws ParseException {

        if (jsonObject == null) {
            parse();
        }
        return jsonObject;
    }

    @Override
    protected int computeCollectionSize() throws ParseException{
        return getJSONObject().length();
    }

    /**
     * getKeys and getObject read jsonObject directly, so it must be parsed first. Lookups with
     * keys from getKeys find their entry, while org.json's get throws JSONException for an absent
     * key.
     */
    @Override
    protected Set<?> getKeys() {
        return jsonObject.keySet();
    }

    @Override
    protected Object getObject(Object key) {
        return jsonObject.get((String) key);
    }
}
