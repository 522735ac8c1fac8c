/*
 * Holds the app API, the parsed request definition and an XML DocumentBuilder for one transaction,
 * stored in the context that WAFContextManager returns. getInstance returns the stored
 * transaction, or creates and stores a new one, so later calls on the same context share this
 * state. clean releases only the current request and leaves every field set.
 */
package com.zoho.waf.agent;

import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;

import javax.xml.parsers.DocumentBuilder;

public class WAFAPITransaction implements Transaction
{
	private WAFAppAPI currentAppAPI = null;
	private HttpAPIDefinition currentRequest = null;
	private DocumentBuilder documentBuilder = null;
	
	public void setCurrentAppAPI(WAFAppAPI currentAppAPI)
	{
		this.currentAppAPI = currentAppAPI;
	}

	public WAFAppAPI getCurrentAppAPI()
	{
		return currentAppAPI;
	}

	public void setCurrentRequest(HttpAPIDefinition currentRequest)
	{
		this.currentRequest = currentRequest;
	}

	public HttpAPIDefinition getCurrentRequest()
	{
		return currentRequest;
	}

	public void setDocumentBuilder(DocumentBuilder documentBuilder)
	{
		this.documentBuilder = documentBuilder;
	}

	public DocumentBuilder getDocumentBuilder()
	{
		return documentBuilder;
	}

	@Override
	public void clean()
	{
		if (currentRequest != null)
		{
			currentRequest.clean();
		}
		
	}
	
	/**
	 * Casts whatever the context holds, so a different Transaction type stored there causes a
	 * ClassCastException. An empty slot gets a fresh instance, which is stored before it is
	 * returned.
	 */
	public static WAFAPITransaction getInstance()
	{
		WAFContext context = WAFContextManager.getInstance();
		WAFAPITransaction object = (WAFAPITransaction) context.get();
		if (object == null)
		{
			object = new WAFAPITransaction();
			context.set(object);
		}
		return object;
	}
}
