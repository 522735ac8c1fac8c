/*
 * Builds the agent's WAF setup from XML files in a "WAF" folder under the configuration directory.
 * The constructor fixes the file paths. initApp then resolves the agent in one of two ways: with a
 * valid remote host it uses cached JSON or a fresh registration, and otherwise it takes the agent
 * straight from the proxy. After that it loads the app, portal, API protection and API definitions
 * from XML in turn. A missing file or missing data stops startup with AGENT_INITIALISATION_FAILED.
 * Every notification handler here is empty, so the setup stays as it was read at startup.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Node;

public class WAFLocalConfigurationManager extends WAFConfigurationManager{
	
	private static final Logger LOGGER = Logger.getLogger(WAFLocalConfigurationManager.class.getName());
	
	/**
	 * The five paths below are computed once in the constructor. portalFile and agentFile are also
	 * the files written by the store helpers.
	 */
	private File portalFile;
	
	private File appFile;
	
	private File agentFile;
	
	private File apiProtectionFile;
	
	private File apiDir;
	
	public WAFLocalConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException {
	    super(agentProxy);
	    setLocalStoreDir();
    }
	
	private void setLocalStoreDir(){
		// No path is checked for existence here, so a missing file only shows up later, when
		// initApp reads it.
		File localDir = new File(WAFCommonUtil.getConfDir(), "WAF");
		this.portalFile = new File(localDir, "portal.xml");
		this.appFile = new File(localDir, "app.xml");
		this.agentFile = new File(localDir, "agent.xml");
		this.apiProtectionFile = new File(localDir, "apiProtection.xml");
		this.apiDir = new File(localDir, "apis");
	}
	
	@Override
    protected void initApp() throws WAFAgentException {
        try {
            DataFormat agentData = null, appData = null;
            long appAutoId = -1;
            // Only this branch contacts the agent data source and obtains an APP_AUTO_ID.
            if(getWAFAgentProxy().isValidRemoteHost()){
            	// The cached JSON pair is used only when both files exist; if either is missing,
            	// the agent registers again and splits the reply into its AGENT and APP children.
            	if (appLocalFile.exists() && this.agentLocalFile.exists()) {
            		agentData = getDataFromJSONFile(this.agentLocalFile);
            		appData = getDataFromJSONFile(appLocalFile);
            	} else {
            		DataFormat appRegistrationData = appAgentRegistration();
            		agentData = appRegistrationData.getChildFormat("AGENT");
            		appData = appRegistrationData.getChildFormat("APP");
            	}
            	initAgent(agentData);
            	// Only the auto id survives from the remote app data, because appData is replaced
            	// by the contents of app.xml just below.
            	appAutoId = WAFCommonUtil.toLong(appData.get("APP_AUTO_ID"));
            } else {
            	// On this path appAutoId stays at -1, so whatever APP_AUTO_ID app.xml holds is
            	// left as it is.
            	this.wafAgent = this.getWAFAgentProxy().getWAFAgent();
            }
            // app.xml is read on both paths, so it always provides the app definition, and the
            // remote data can at most override its auto id.
            appData = getDataFromXMLFile(appFile);
            if(appData == null){
            	LOGGER.log(Level.SEVERE, "No app data present");
            	throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
            }
            // For example, if registration returned APP_AUTO_ID 42, that value overwrites the one
            // in app.xml. With -1, nothing is put.
            if(appAutoId != -1){
            	appData.put("APP_AUTO_ID", appAutoId);
            }
            // Portal, app, protection and APIs, in that order: the app's rules read the portal's regexes.
            DataFormat portalData = getDataFromXMLFile(portalFile);
            if(portalData == null){
            	LOGGER.log(Level.SEVERE, "No portal data present");
            	throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
            }
            initPortal(portalData);
            initWAFApp(appData);
            DataFormat apiProtection = getDataFromXMLFile(apiProtectionFile);
            if(apiProtection == null){
            	LOGGER.log(Level.SEVERE, "No api protection data present");
            	throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
            }
            initAppAPIProtection(apiProtection);
            Collection<DataFormat> apiData = new ArrayList<>();
            // The apis folder must exist even though each file inside it is optional.
            if(!apiDir.exists()){
            	LOGGER.log(Level.SEVERE, "API Directory deosnt exists");
            	throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
            }
            File[] listOfFiles = apiDir.listFiles();
            for (File file : listOfFiles) {
            	// Each file contributes every "app-http-api" entry it holds, and a file that
            	// yields null is skipped rather than failing startup.
            	Collection<DataFormat> data = getDataAsCollectionFromXMLFile(file, "app-http-api");
            	if(data != null){
            		apiData.addAll(data);
            	}
			}
            
            // The entries from all files are pooled before this check. For example, two files that
            // yield 0 and 3 entries pass with 3, but files that all yield null fail here.
            if(apiData.size() == 0){
            	LOGGER.log(Level.SEVERE, "No API data present");
            	throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
            }
            initAppAPI(apiData);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Agent proxy initilization failed with exception. Exception message : {0}",
                e.getMessage());
            throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
    }
	
	/**
	 * Rebuilds the agent from the given data, serialises it to XML text and writes it to
	 * agent.xml. Any failure in that step is rethrown as AGENT_INITIALISATION_FAILED.
	 * storePortaltoLocal below does the same for portal.xml.
	 */
	private void storeAgentToLocal(DataFormat agentData) throws GeneralException{
		WAFAgent agent = new WAFAgent(agentData);
		DataFormat agentXMLData = agent.getData(FormatFactory.XML);
		try {
	        storeToLocal(XMLUtil.toString((Node) agentXMLData.getOriginal()), agentFile);
        } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Exception while parsing WAF Agent data for local store. Exception message : {0}",
	            e.getMessage());
	            throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
	}
	
	private void storePortaltoLocal(DataFormat portalData) throws GeneralException{
		WAFPortal portal = new WAFPortal(portalData);
		DataFormat portalXMLData = portal.getData(FormatFactory.XML);
		try {
	        storeToLocal(XMLUtil.toString((Node) portalXMLData.getOriginal()), portalFile);
        } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Exception while parsing WAF Agent data for local store. Exception message : {0}",
	            e.getMessage());
	            throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
	}

	/**
	 * This handler and every one after it have empty bodies. Pushed policy, rule, API, regex,
	 * config and default changes therefore leave the loaded setup untouched.
	 */
	@Override
    protected void policyNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
    }

	@Override
    protected void policyRuleAddNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
    }

	@Override
    protected void policyRuleChangeNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
    }

	@Override
    protected void policyRuleRemoveNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
    }

	@Override
    protected void appApiProtectionNotification(ConfigType configType, JSONObject data) throws GeneralException {
    }

	@Override
    protected void apiNotification(ConfigType configType, JSONObject data)
            throws RuleException, WAFAgentException, APIException {
    }

	@Override
    protected void appRegexNotification(ConfigType configType, JSONObject data)
            throws GeneralException, WAFAgentException {
    }

	@Override
    protected void portalRegexNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
    }

	@Override
    protected void appConfigNotification(ConfigType configType, JSONObject data) throws GeneralException {
    }

	@Override
    protected void appDefaultReqHeaderNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
    }

	@Override
    protected void appDefaultParamNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
    }

	@Override
    protected void appDefaultCookieNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
    }

	@Override
    protected void appDefaultProtectionNotification(ConfigType configType, JSONObject data) throws GeneralException {
    }

	/**
	 * Empty, so the XML files under the WAF folder are not removed.
	 */
	@Override
    protected void clearLocalCache() {
    }
}
