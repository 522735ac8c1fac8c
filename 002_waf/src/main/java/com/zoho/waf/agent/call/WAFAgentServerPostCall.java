/*
 * Sends form-style POST bodies to the WAF server. Subclasses return their parameters from
 * getBodyParams, and getBody encodes them with the portal id added, or sends no body when the
 * subclass returns null.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.util.HttpCall;
import com.zoho.waf.util.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstraction for POST call between Agent and WAF server.
 */

public abstract class WAFAgentServerPostCall extends WAFAgentServerCall {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentServerPostCall.class.getName());
	
	public WAFAgentServerPostCall(WAFAgentProxy agent,String endPointURI) {
		super(agent,endPointURI,HttpMethod.POST);
	}
	
    /**
     * Sub classes should override this method to pass the body parameters.
     * 
     * @return
     */
    protected Map<String, String> getBodyParams() {
    	// Returning null means the request carries no body and no portalId parameter.
    	return null;
	}
    
    @Override
	protected Object getBody() throws WAFAgentServerCallException{
    	Map<String,String> params= getBodyParams();
    	if(params != null){
			try {
				// The copy leaves the subclass's map unchanged; the portalId put afterwards
				// replaces any portalId the subclass supplied.
				Map<String, String> bodyParams=new HashMap<>(params);
    			bodyParams.put("portalId",getAgentProxy().getWAFPortal().getPortalID());
				return HttpCall.constructParams(bodyParams);
			} catch (UnsupportedEncodingException ex) {
				LOGGER.log(Level.SEVERE, "Construct body params failed. URI: {0} Exception: {1}", new Object[]{getEndPointURI(),ex.getMessage()});
				// An encoding failure becomes BODY_PARAM_INIT_FAILED, which doCall lets propagate
				// before any request is made.
				throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.BODY_PARAM_INIT_FAILED, ex);
    		}
    	}
    	else {
    		return null;
    	}
	}
}
