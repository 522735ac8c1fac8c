/*
 * Bridges a legacy security configuration object, reached only through reflection, and the
 * security xml files kept with it. The FilterConfig form of getInstance creates that object
 * through a static initForWAFNG method, and only when agentv0-config-file is set, so isInitialised
 * reports whether it exists. initHttpAPIConfiguration pairs every URL rule with each of its action
 * rules and builds an API key from each pair. It matches each key against the stored
 * configuration, writes matched APIs back into their action rules and logs the mismatches.
 * Separately, setSecurityFiles feeds generateXMLHash, which fills a hash map and a JSON array only
 * while that array is empty.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.util.ExecutionTimer;

import java.beans.Statement;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges the legacy AgentV0 security configuration, accessed through reflection, to the WAF
 * HTTP API configuration.
 * <p>
 * Also keeps the security xml files and their hash array.
 */
public class WAFAgentV0 {

  private static final Logger LOGGER = Logger.getLogger(WAFAgentV0.class.getName());

  private static final String URL_RULE_CLASS = "com.adventnet.iam.security.URLRule";
  private static final String ACTION_RULE_CLASS = "com.adventnet.iam.security.ActionRule";

  /**
   * Each getInstance call overwrites this, so it holds the most recently created instance.
   */
  private static WAFAgentV0 oldAgent;
  /**
   * Loaded by name with Class.forName, so the legacy library is needed only at run time.
   */
  private static String oldConfigInitializerClass = "com.adventnet.iam.security.SecurityFilterProperties";

  private String contextPath;
  private Object sfpConfigInstance;
  /**
   * Gates generateXMLHash; it can be set directly or through the setter.
   */
  public boolean enableSecurityXMLPush = false;

  private JSONArray fileHashArray = new JSONArray();
  private Map<String, SecurityXML> xmlFilesAsObject = new HashMap<>();
  private List<File> securityFiles = new ArrayList<>();

  /**
   * Static, so every instance shares it; the first setSecurityFiles call with a non-null list
   * fixes it.
   */
  private static List<String> defaultconfigFiles = null;

  /**
   * The paths below are fixed under an appsense folder in the JVM user's home when the class
   * loads.
   */
  public static final String HOME_DIR = System.getProperty("user.home") + File.separator + "appsense";
  public static final String FWRULES_FILE = HOME_DIR + File.separator + "appfirewallrules.json";
  public static final String FWRULES_TMPFILE = HOME_DIR + File.separator + "appfirewallrules.tmp";
  public static final String PROPERTY_FILE_NAME = "security-wafproperties.xml";
  public static final String PROPERTY_FILE = HOME_DIR + File.separator + PROPERTY_FILE_NAME;
  public static final String PROPERTY_TMPFILE = HOME_DIR + File.separator + "security-wafproperties.tmp";
  public static final String INVENTORY_FILE = HOME_DIR + File.separator + "inventory.json";
  public static final String INVENTORY_TMPFILE = HOME_DIR + File.separator + "inventory.tmp";
  
  /**
   * Get new {@code WAFAgentV0} instance with the given {@code contextPath} and
   * {@code sfpConfigInstance}.
   *
   * @param contextPath the context path of the application.
   * @param sfpConfigInstance the legacy security configuration instance.
   */
  public static WAFAgentV0 getInstance(String contextPath, Object sfpConfigInstance) {
    oldAgent = new WAFAgentV0();
    oldAgent.contextPath = contextPath;
    oldAgent.sfpConfigInstance = sfpConfigInstance;
    return oldAgent;
  }

  public static WAFAgentV0 getInstance(FilterConfig filterConfig) throws Exception { 
    oldAgent = new WAFAgentV0();
    oldAgent.initOldWAFAgent(filterConfig);
    return oldAgent;
  } 
  
  private void initOldWAFAgent(FilterConfig filterConfig) throws Exception {
    String filePath = filterConfig.getInitParameter("agentv0-config-file");
    if (filePath != null) {
      // The application's real root path on disk, taken only when the legacy config is requested.
      this.contextPath =  filterConfig.getServletContext().getRealPath("");
      Class<?> oldWAFConfigClass = Class.forName(oldConfigInitializerClass);
      // Invoked with a null target because initForWAFNG is static; any reflective failure
      // propagates to the caller.
      this.sfpConfigInstance=oldWAFConfigClass.getMethod("initForWAFNG", FilterConfig.class).invoke(null, filterConfig); 
    }  
  }
  
  public boolean isInitialised() {
    if (this.sfpConfigInstance != null) {
      return true;
    }
    return false;
  }

  public Object getConfigInstance() {
    return sfpConfigInstance;
  }
  
  public String getContextPath() {
    return contextPath;
  }
  public boolean isEnableSecurityXMLPush() {
	return enableSecurityXMLPush;
}


public void setEnableSecurityXMLPush(boolean value) {
	this.enableSecurityXMLPush = value;
}


public void setSecurityFiles(List<File> secFile,List<String> configFile)
  {
	  // First value wins: later calls never replace the default names.
	  if(defaultconfigFiles ==null) {
		  defaultconfigFiles = configFile;
	  }
      // The list reference is adopted only while the current list is empty, so a later call with
      // other files is ignored.
      if(securityFiles.size() ==0) {
    	  securityFiles = secFile;
      }
  }

public void generateXMLHash()
    {
      if(securityFiles.size() >0) {
    	  // Requiring an empty array keeps repeated calls from appending the same hashes twice.
    	  if(isEnableSecurityXMLPush() && fileHashArray.length() ==0) {
    		  ExecutionTimer timer = ExecutionTimer.startInstance();
    		  for(File file: securityFiles) {
    	    	  String fileName = file.getName();
    	    	  // Files named in the default list are skipped, though the log below counts all
    	    	  // files, skipped ones included.
    	    	  if(!defaultconfigFiles.contains(fileName)) {
        	    	setxmlFilesAsObject(file);
    	    	  } 
    	      }
    		  LOGGER.log(Level.WARNING, "Security xml , File Hash Array Time taken   : {0} , No of Files :  {1} ", new Object[]{timer.getExecutionTime(),securityFiles.size()});
    	  } 
      }
      else {
    	  LOGGER.log(Level.WARNING, "Unable generate security xml file hash array , No files found ");
      }
    }

    

    public void setxmlFilesAsObject(File file) {
    	SecurityXML xml = new SecurityXML(file.getName(), file);
    	// Keyed by hash, so two files with equal hashes leave one map entry but two array entries.
    	xmlFilesAsObject.put(xml.getHash(),xml);
    	fileHashArray.put(xml.toJSONObject());
    }
    /**
     * @return the file hash array
     */
    public JSONArray getFileHashArray() {
    	// Lazy build; if pushing is disabled or every file is a default one, the array stays empty
    	// and each call tries again.
    	if(fileHashArray.length() ==0) {
    		generateXMLHash();
    	}
      return fileHashArray;
    }
    
    public Map<String, SecurityXML> getXmlFilesAsObject() {
        return xmlFilesAsObject;
      }
  public void handleNotification(ConfigType configType, JSONObject data) {

    
  }

  public void initHttpAPIConfiguration(WAFAppHttpAPIConfiguration httpAPIConfiguration)
      throws WAFAgentException {
    // buildAPIs gathers stored instances that matched a rule pair; discoveredAPIs gathers built
    // keys with no stored counterpart.
    Set<WAFAppHttpAPI> buildAPIs = new HashSet<>();
    Set<WAFAppHttpAPI> discoveredAPIs = new HashSet<>();
    Collection<Object> urlRules = getURLRules();
    for (Object urlRule : urlRules) {
      Collection<Object> actionRules = getActionRules(urlRule);
      for (Object actionRule : actionRules) {
        WAFAppHttpAPI buildAPI = newHttpAPI(urlRule, actionRule);
        // The freshly built API serves only as a lookup key; null means the configuration has no
        // such API.
        WAFAppHttpAPI storedHttpAPI = httpAPIConfiguration.getAPI(buildAPI);
        if (storedHttpAPI == null) {
          discoveredAPIs.add(buildAPI);
          continue;
        }
        // The stored instance, not the built one, is attached to the rule and counted as used.
        setHttpAPI(actionRule, storedHttpAPI);
        buildAPIs.add(storedHttpAPI);
      }
    }
    // Stored APIs minus those matched; this depends on how WAFAppHttpAPI defines equality and
    // hashing.
    Set<WAFAppHttpAPI> unusedAPIs = getUnusedAPIs(httpAPIConfiguration.getAPIs(), buildAPIs);
    if(!unusedAPIs.isEmpty()) {
      LOGGER.log(Level.SEVERE, "Unused APIs: {0}", getLoggableFormat(unusedAPIs));
    }
    if(!discoveredAPIs.isEmpty()) {
      LOGGER.log(Level.SEVERE, "Discovered APIs: {0}", getLoggableFormat(discoveredAPIs));
    }
  }

  private Collection<Object> getURLRules() throws WAFAgentException {
    try {
      Class<?> oldWAFConfigClass = Class.forName(oldConfigInitializerClass);
      // The unchecked cast is not verified here; a non-collection result would throw
      // ClassCastException, which this catch does not handle.
      return (Collection<Object>) oldWAFConfigClass.getMethod("getAllURLRule").invoke(sfpConfigInstance);
    } catch (ReflectiveOperationException e) {
      LOGGER.log(Level.SEVERE, "Getting All URL Rules from SecurityFilterProperties failed with exception. Exception: {0}",
          new Object[] {e.getMessage()});
      throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e);
    }
  }

  private Collection<Object> getActionRules(Object urlRule) throws WAFAgentException {
    try {
      Class<?> urlRuleClass = Class.forName(URL_RULE_CLASS);
      return (Collection<Object>) urlRuleClass.getMethod("getAllActionRule").invoke(urlRule);
    } catch (ReflectiveOperationException e) {
      LOGGER.log(Level.SEVERE, "Getting All Action Rules from URLRule \"{0}\" failed with exception. Exception: {1}",
          new Object[] {urlRule, e.getMessage()});
      throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e);
    }
  }

  private void setHttpAPI(Object actionRule, WAFAppHttpAPI storedHttpAPI) throws WAFAgentException {
    try {
      // Finds setAppHttpAPI by the argument, whatever parameter type the legacy library declares.
      new Statement(actionRule, "setAppHttpAPI", new Object[] {storedHttpAPI}).execute();
    } catch (Exception e) {
      // Statement.execute throws plain Exception, so a missing setter is wrapped here just like a
      // failing one.
      LOGGER.log(Level.SEVERE, "Setting HttpAPI \"{0}\" into the Action Rule \"{1}\" failed with exception. Exception: {2}",
          new Object[] {getLoggableFormat(storedHttpAPI), actionRule, e.getMessage()});
      throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e);
    }
    
  }

  private WAFAppHttpAPI newHttpAPI(Object urlRule, Object actionRule) throws WAFAgentException {
    try {
      Class<?> urlRuleClass = Class.forName(URL_RULE_CLASS);
      Class<?> actionRuleClass = Class.forName(ACTION_RULE_CLASS);
      String path = (String)urlRuleClass.getMethod("getUrl").invoke(urlRule);
      String method = (String)actionRuleClass.getMethod("getMethod").invoke(actionRule);
      // The key starts as method:path, for example GET with /api/x gives GET:/api/x.
      String name = method+":"+path;
      
      String operationParamName = (String) urlRuleClass.getMethod("getActionParamName")
          .invoke(urlRule);
      String operationParamValue = (String) actionRuleClass.getMethod("getOperationValue")
          .invoke(actionRule);
      // With no operation value, both fields become the placeholder and the key stays GET:/api/x.
      // With no param name but value add, the key becomes GET:/api/x?operationValue=add. With name
      // action and value add, it becomes GET:/api/x?action=add.
      if((operationParamName == null && operationParamValue == null ) || (operationParamName != null && operationParamValue == null )) {
        operationParamName = "__Z_WAF_ACTION_PARAM__";
        operationParamValue = "__Z_WAF_ACTION_PARAM__";
      }else if(operationParamName == null) {
        operationParamName = "__Z_WAF_ACTION_PARAM__";
        name += "?operationValue="+operationParamValue;
      } 
      else {
        name += ("?"+operationParamName+"="+operationParamValue);
      }
      WAFAppHttpAPI httpAPI = new WAFAppHttpAPI(name, path, method);
      httpAPI.setActionParamName(operationParamName);
      httpAPI.setActionParamValue(operationParamValue);
      return httpAPI;
    } catch (ReflectiveOperationException e) {
      LOGGER.log(Level.SEVERE, "URL Rule \"{0}\" and Action Rule \"{1}\" to HttpAPI transform failed with exception. Exception: {2}", new Object[] {urlRule, actionRule, e.getMessage()});
      throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED, e);
    }
  }

  /**
   * Every stored API is cast to WAFAppHttpAPI, so a stored API of another type would throw
   * ClassCastException.
   */
  private Set<WAFAppHttpAPI> getUnusedAPIs(Collection<WAFAppAPI> storedAPIs,
      Collection<WAFAppHttpAPI> buildAPIs) {
    Set<WAFAppHttpAPI> unusedAPIs = new HashSet<>();
    for (WAFAppAPI appAPI : storedAPIs) {
      WAFAppHttpAPI storedAPI = (WAFAppHttpAPI) appAPI;
      if (!buildAPIs.contains(storedAPI)) {
        unusedAPIs.add(storedAPI);
      }
    }
    return unusedAPIs;
  }

  private String getLoggableFormat(Collection<WAFAppHttpAPI> apis) {
    String loggable = "";
    for(WAFAppHttpAPI appHttpAPI : apis) {
      // Each entry starts with a newline, so the list begins on its own log line; an empty
      // collection yields an empty string.
      loggable += "\n"+getLoggableFormat(appHttpAPI);
    }
    return loggable;
  }

  private String getLoggableFormat(WAFAppHttpAPI appHttpAPI) {
    // For example GET on /api/x gives Path : "/api/x" Method :"GET", followed by the action text
    // when it applies.
    String loggable = "Path : \""+appHttpAPI.getPath()+"\" Method :\""+appHttpAPI.getMethod()+"\"";
    // Compares the text, so a placeholder read from the configuration matches too. The action is
    // shown only when neither name nor value is the placeholder.
    if(!"__Z_WAF_ACTION_PARAM__".equals(appHttpAPI.getActionParamName()) && !"__Z_WAF_ACTION_PARAM__".equals(appHttpAPI.getActionParamValue()) ) {
      loggable += " Action : \""+appHttpAPI.getActionParamName()+"="+appHttpAPI.getActionParamValue()+"\"";
    }
    return loggable;
  }
}
