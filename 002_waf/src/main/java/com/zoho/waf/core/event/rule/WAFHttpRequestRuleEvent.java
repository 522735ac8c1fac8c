/*
 * Represents an HTTP request that matched a rule, adding the rule and a text list of matched
 * component names to the parent request-event fields. There are two ways to build one. The live
 * way starts from the validated request definition and the rule's validation result: it copies
 * path, method, remote IP and response status, then walks the result tree to collect the names of
 * matched components. The restoring way starts from a DataFormat that getData wrote, and the rule
 * is rebuilt by the RuleEngineManager from the nested RULE child. resolveAttackType clears the
 * attack label.
 */
package com.zoho.waf.core.event.rule;

import com.zoho.waf.core.event.WAFHttpRequestEvent;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WAFHttpRequestRuleEvent extends WAFHttpRequestEvent {

	/**
	 * Keys that getData writes and the restoring constructor reads back.
	 */
	private static final String RULE = "RULE";
	private static final String MATCHED_FIELDS = "MATCHED_FIELDS";

	private final HttpRequestRule httpRequestRule;
	
	/**
	 * Holds the List.toString text of the matched names, for example "[X, Y]" for two matched
	 * components X and Y.
	 */
	private String matchedFields;

	public WAFHttpRequestRuleEvent(RuleEngineManager ruleEngineManager,DataFormat representationObject) throws RuleException {
		super(representationObject);
		// A rule of another class stored under RULE fails this cast with ClassCastException.
		this.httpRequestRule = (HttpRequestRule) ruleEngineManager.getRuleInstance(representationObject.getFirstChildAsFormat(RULE));
		this.matchedFields = representationObject.getString(MATCHED_FIELDS);
	}

	public WAFHttpRequestRuleEvent(TypeDefinition inputDef, HttpRequestRule httpRequestRule, ValidationResult inputResult) {
		this.httpRequestRule = httpRequestRule;
		// Both steps read the same definition; matched fields do not depend on the default fields.
		initDefaultFields(inputDef);
		initMatchedFields(inputDef, inputResult);
	}

	private void initDefaultFields(TypeDefinition inputDef) {
		this.path = (String) inputDef.getValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PATH);
		this.method = (String) inputDef.getValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.METHOD);
		this.remoteIP = (String) inputDef.getValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.REMOTE_IP);
		// The response is itself a type definition; when it is absent, status is set to -1.
		TypeDefinition responseTypeDef =  (TypeDefinition) inputDef.getValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.RESPONSE);
		if(responseTypeDef != null) {
			this.status = (Integer) responseTypeDef.getValidatedComponentValue(HttpResponseDefinition.HTTP_RESPONSE_COMPONENT.STATUS);
		}
		else {
			this.status = -1;
		}
	}

	private void initMatchedFields(TypeDefinition inputDef, ValidationResult result) {
		List<String> matchedFields = new ArrayList<String>();
		// One list is shared through the recursion, so names from nested results end up in a
		// single flat list in map iteration order.
		initMatchedFields(matchedFields, inputDef, result);
		this.matchedFields = matchedFields.toString();
	}

	private void initMatchedFields(List<String> matchedFields, TypeDefinition inputDef, ValidationResult result) {
		for(Map.Entry<Component, ValidationResult> resultEntry : result.getComponentResults().entrySet()) {
			Component component = resultEntry.getKey();
			ValidationResult validationResult = resultEntry.getValue();
			// Only matched components contribute; an unmatched component is skipped without
			// descending into it.
			if(validationResult.isMatched()) {
				Object componentValue = inputDef.getValidatedComponentValue(component);
				// A matched RESPONSE is not listed under its own name; the walk descends into the
				// response definition with that result, so matched response components appear by
				// their own names.
				if(component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.RESPONSE) {
					initMatchedFields(matchedFields, (TypeDefinition) componentValue, validationResult);
				}
				else {
					matchedFields.add(component.getName());
				}
			}
		}
	}

	public HttpRequestRule getRequestRule() {
		return httpRequestRule;
	}
	public String getMatchedFields() {
		return matchedFields;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// The rule is always serialized through the JSON factory, whatever formatter is given, and
		// its underlying original object is stored.
		DataFormat ro = super.getData(formatter);
		ro.put(RULE, this.getRequestRule().getData(FormatFactory.JSON).getOriginal());
		ro.put(MATCHED_FIELDS, this.getMatchedFields());
		return ro;
	}

	@Override
	public void resolveAttackType() {
		// Rule events carry no attack label, so any earlier value is cleared.
		this.setAttack(null);
	}
}
