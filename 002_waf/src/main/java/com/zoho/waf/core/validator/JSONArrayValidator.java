package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import org.json.JSONArray;

public class JSONArrayValidator extends ArrayValidator {

    JSONArray jsonArray;

    /**
     * Initialises JSONArrayValidator with the specified rule based on input violates size or schema
     *
     * @param rule Accepts the reference of ArrayRule and validates whether the elements exists or not
     * @param input Accepts the reference of Object to be validated against ArrayRule
     */

    public JSONArrayValidator(CollectionInputRule rule, Object input) {
        super(rule, input);
    }

    /**
     * Parse, size and item access are overridden together, so the inherited iteration walks the
     * JSONArray and ArrayValidator's own Object[] is never filled. Malformed text throws
     * org.json's unchecked JSONException rather than ParseException.
     */
    @Override
    protected void parse() throws ParseException {
        if (input instanceof JSONArray) {
            jsonArray = (JSONArray) input;
        } else if (input instanceof String) {
            jsonArray = new JSONArray((String) input);
        }
    }

    /**
     * Formats the parsed input as JSONArray
     *
     * @return JSONArray holding the parsed input
     * @throws ParseException
     */
    public JSONArray getJSONArray() throws ParseException {
        if (jsonArray == null) {
            parse();
        }
        return jsonArray;
    }

    @Override
    protected Object getParsedObject() throws ParseException {
        return getJSONArray();
    }

    @Override
    protected int computeCollectionSize() throws ParseException{
        return getJSONArray().length();
    }

    @Override
    protected Object getObject(Integer index) {
        // Reads jsonArray directly; it is filled when getCollectionSize runs before iteration.
        return jsonArray.get(index);
    }
    
}
