/*
 * Sends a POST to /waf/agent/app/registration through WAFAgentServerPostCall. push calls doCall,
 * and getBodyParams supplies an empty, newly created parameter map for each call.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WAFAgentV0SecurityXMLPush extends WAFAgentServerPostCall {

    private JSONArray hashes;

    public WAFAgentV0SecurityXMLPush(WAFAgentProxy agent, JSONArray hashes) {
        super(agent, "/waf/agent/app/registration");
        this.hashes = hashes;
    }

    @Override
    protected Map<String, String> getBodyParams() {
        return new HashMap<>();
    }

    public void push() throws WAFAgentServerCallException, WAFAgentException {
        doCall();
    }
}
