/*
 * Registers an app with the agent server by a POST call to a fixed path. The superclass sends the
 * request using the form fields from getBodyParams, and register returns the parsed JSON response
 * from getData. The fields sent are the app name, agent IP and port, the OS user running the JVM,
 * and an includePortal flag.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class provides way to do the registration with
 * service details
 *
 */
public class WAFAppRegistration extends WAFAgentServerPostCall {

    public static final String APP_NAME = "appName";
    public static final String AGENT_IP = "agentIP";
    public static final String AGENT_PORT = "agentPort";
    public static final String AGENT_USER = "agentUser";
    public static final String PARAM_INCLUDE_PORTAL = "includePortal";

    private String appName;
    private String agentIP;
    private int agentPort;
    private String agentUser;

    public WAFAppRegistration(WAFAgentProxy agent, String appName, String ip, int port) {
        super(agent, "/waf/agent/app/registration");
        this.appName = appName;
        this.agentIP = ip;
        this.agentPort = port;
        // Taken from the user.name system property, with the given default used only when that
        // property is unset.
        this.agentUser = System.getProperty("user.name", "sas");
    }

    @Override
    protected Map<String, String> getBodyParams() {
        Map<String, String> params = new HashMap<>();
        params.put(APP_NAME, appName);
        params.put(AGENT_IP, agentIP);
        // The port goes over the wire as a decimal string; for example, 8080 becomes "8080".
        params.put(AGENT_PORT, String.valueOf(agentPort));
        params.put(AGENT_USER, agentUser);
        // Sent as "true" on every registration.
        params.put(PARAM_INCLUDE_PORTAL, "true");
        return params;
    }

    public JSONObject register() throws WAFAgentServerCallException, WAFAgentException {
        return getData();
    }
}
