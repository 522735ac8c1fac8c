/*
 * Validates a map by wrapping each entry as a key-value pair and passing it to the inherited
 * per-object validation. It stops as soon as isValidMatch finds a deciding result. The map is
 * taken lazily from the input, and its size drives the collection-size check.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.MapCollectionRule;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.Set;

public class MapValidator extends CollectionInputValidator {
	private Map<Object, Object> map;
	MapCollectionRule mapCollectionRule;

	public MapValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
		mapCollectionRule = (MapCollectionRule) rule;
	}

	@SuppressWarnings("unchecked")
	protected void parse() throws ParseException {
		if (input instanceof Map) {
			map = (Map<Object, Object>) input;
		}
	}

	@Override
	protected Object getParsedObject() throws ParseException {
		return getMap();
	}

	public Map<Object, Object> getMap() throws ParseException {
		if (map == null) {
			parse();
		}
		return map;
	}

	@Override
	protected int computeCollectionSize() throws ParseException {
		return getMap().size();
	}

	@Override
	protected boolean iterateCollection() throws ValidationException, ParseException {
		boolean isMatched = false;
		// An empty map returns false without calling validateObject.
		if (getCollectionSize() > 0) {
			for (Object key : getKeys()) {
				Object object = getObject(key);
				KeyValuePair entry = new KeyValuePair(key, object);
				isMatched = validateObject(entry);
				// Under AND the first failing entry decides, and under OR the first matching entry
				// decides. Otherwise the last entry's result is returned.
				if (isValidMatch(isMatched)) {
					return isMatched;
				}
			}
		}
		return isMatched;
	}

	protected Set<?> getKeys() {
		// getKeys and getObject read the field directly and do not trigger parsing.
		return map.keySet();
	}

	protected Object getObject(Object key) {
		return map.get(key);
	}
}
