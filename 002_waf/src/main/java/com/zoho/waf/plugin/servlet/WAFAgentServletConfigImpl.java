/*
 * Reads the agent settings once from the servlet filter's init parameters and returns them through
 * getters. The WAF server host and the local config location get defaults when their parameters
 * are absent.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.core.util.FileUtil;

import javax.servlet.FilterConfig;

public class WAFAgentServletConfigImpl implements WAFAgentConfiguration {
  
  private String appName;
  private String portalID;
  private String wafServerHost;
  private String agentLocalConfig;
  private String wafConfigSource;
  
  public WAFAgentServletConfigImpl(FilterConfig filterConfig){
    appName = filterConfig.getInitParameter("app-name");
    portalID = filterConfig.getInitParameter("portal-id");
    wafServerHost = filterConfig.getInitParameter("waf-server-host");
    // An absent waf-server-host parameter falls back to the fixed default; an empty string is kept
    // as given.
    if(wafServerHost == null) {
      wafServerHost = "http://appsense";
    }
    agentLocalConfig = filterConfig.getInitParameter("agent-local-config");
    // Both an absent value and the word home, in any letter case, resolve to the directory that
    // FileUtil.getUserHomeDir returns.
    if(agentLocalConfig == null || agentLocalConfig.equalsIgnoreCase("home")) {
      agentLocalConfig = FileUtil.getUserHomeDir();
    }
    // No default here, so this stays null when the parameter is absent.
    wafConfigSource = filterConfig.getInitParameter("waf-config-source");
  }

  @Override
  public String getAppName() {
    return appName;
  }

  @Override
  public String getPortalID() {
    return portalID;
  }

  @Override
  public String getWAFServerHost() {
    return wafServerHost;
  }

  @Override
  public String getAgentLocalConfig() {
    return agentLocalConfig;
  }

  @Override
  public String getWAFConfigSource() {
    return wafConfigSource;
  }

}
