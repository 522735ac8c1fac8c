/*
 * Configures CORS handling for an API: whether a preflight request is committed at once
 * (commitPreFlight, default true) and a fixed map of response headers to add to cross-origin
 * replies. Response headers are read from child records with NAME and VALUE fields, and getData
 * writes them back in the same shape.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CORSAPIProtectionRule extends HttpAPIProtectionRule {
	
	private static final String COMMIT_PREFLIGHT = "COMMIT_PREFLIGHT";
	private static final String RESPONSE_HEADER = "RESPONSE_HEADER";
	private static final String RESPONSE_HEADER_RESOURCE_NAME = "CORSAPIResponseHeader";
	private static final String RESPONSE_HEADER_NAME = "NAME";
	private static final String RESPONSE_HEADER_VALUE = "VALUE";
	
	private boolean commitPreFlight = true;
	private Map<String,String> responseHeaders;
	
	public CORSAPIProtectionRule(DataFormat data) throws RuleException {
		super(data);
		// The current value, true, serves as the default, so a missing COMMIT_PREFLIGHT keeps
		// preflights committed.
		commitPreFlight = WAFCommonUtil.toBoolean(commitPreFlight,data.get(COMMIT_PREFLIGHT));
		Collection<DataFormat> responseHeaderDatas = data.getAllChildAsFormat(RESPONSE_HEADER);
		if(responseHeaderDatas != null) {
			responseHeaders = new HashMap<>();
			// Entries go into a HashMap, so with a repeated NAME the later record wins, and the
			// write-back order need not follow the input order.
			for(DataFormat responseHeaderData : responseHeaderDatas) {
				responseHeaders.put(responseHeaderData.getString(RESPONSE_HEADER_NAME), responseHeaderData.getString(RESPONSE_HEADER_VALUE));	
			}
		}
	}
	
	@Override
	public void update(DataFormat data) throws RuleException {
		super.update(data);
		// The default is written as true here, matching the field's initial value, so an update
		// without the key turns committing back on.
		commitPreFlight = WAFCommonUtil.toBoolean(true,data.get(COMMIT_PREFLIGHT));
		Collection<DataFormat> responseHeaderDatas = data.getAllChildAsFormat(RESPONSE_HEADER);
		if(responseHeaderDatas != null) {
			responseHeaders = new HashMap<>();
			for(DataFormat responseHeaderData : responseHeaderDatas) {
				responseHeaders.put(responseHeaderData.getString(RESPONSE_HEADER_NAME), responseHeaderData.getString(RESPONSE_HEADER_VALUE));	
			}
		}
		else {
			// Clearing the map on update means headers absent from the new data are no longer
			// added.
			responseHeaders = null;
		}
	}
	
	public boolean isCommitPreFlight() {
		return commitPreFlight;
	}
	
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat dataFormat = super.getData(formatter);
		// Only false is written, since true is the default on reading.
		if(!isCommitPreFlight()) {
			dataFormat.put(COMMIT_PREFLIGHT, isCommitPreFlight());
		}
		if(getResponseHeaders() != null) {
			Collection<DataFormat> responseHeaderDatas = new ArrayList<>();
			for(Map.Entry<String, String> headerEntry :  getResponseHeaders().entrySet()) {
				// Each header becomes its own child record, created with
				// RESPONSE_HEADER_RESOURCE_NAME.
				DataFormat responseHeaderData = formatter.newInstance(RESPONSE_HEADER_RESOURCE_NAME);
				responseHeaderData.put(RESPONSE_HEADER_NAME, headerEntry.getKey());
				responseHeaderData.put(RESPONSE_HEADER_VALUE, headerEntry.getValue());
				responseHeaderDatas.add(responseHeaderData);
			}
			dataFormat.putChildViaFormat(RESPONSE_HEADER, responseHeaderDatas);
		}
		return dataFormat;
	}
}
