/*
 * Holds one portal's settings and its named regexes, both keyed by name. Portals are built either
 * from a bare id or from a DataFormat. getData writes the same PORTAL_ID, CONFIGURATION and REGEX
 * shape back out in any format the factory supplies. Because empty sections leave their map null,
 * the lookups check for null and return null in place of a value.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class WAFPortal {
	
	public static final String PORTAL_ID = "PORTAL_ID";
	private static final String CONFIGURATION = "CONFIGURATION";
	private static final String REGEX = "REGEX";
	
	private String portalID;
	private Map<String, WAFConfiguration> portalConfiguration;
	private Map<String, WAFRegex> portalRegex;
	
	public WAFPortal(String id) {
		this.portalID = id;
	}
	
	/**
	 * A portal read this way can still lack both maps if the data has no CONFIGURATION or REGEX
	 * children.
	 */
	public WAFPortal(DataFormat data){
		this.portalID = data.getString(PORTAL_ID);
		this.initPortalConfiguration(data.getAllChildAsFormat(CONFIGURATION));
		this.initPortalRegex(data.getAllChildAsFormat(REGEX));
	}
	
	/**
	 * The map is created only when there is at least one entry, so an empty or absent section
	 * leaves it null. If two entries share a name, the later one replaces the earlier.
	 */
	private void initPortalConfiguration(Collection<DataFormat> portalConfig){
		if(portalConfig != null && !portalConfig.isEmpty()){
			this.portalConfiguration = new HashMap<>();
			for(DataFormat confRO : portalConfig){
				WAFConfiguration config = new WAFConfiguration(confRO);
				this.portalConfiguration.put(config.getName(), config);
			}
		}
	}
	
	private void initPortalRegex(Collection<DataFormat> portalRegex){
		if(portalRegex != null && !portalRegex.isEmpty()){
			this.portalRegex = new HashMap<>();
			for(DataFormat regexRO : portalRegex){
				WAFRegex regex = new WAFRegex(regexRO);
				this.portalRegex.put(regex.getName(), regex);
			}
		}
	}
	
	public String getPortalID(){
		return this.portalID;
	}
	
	Map<String, WAFConfiguration> getConfiguration(){
		return this.portalConfiguration;
	}
	
	WAFConfiguration getConfiguration(String configName){
		return portalConfiguration != null ? portalConfiguration.get(configName) : null;
	}
	
	/**
	 * This swaps out the whole regex map, and passing null removes every regex.
	 */
	void setPortalRegex(Map<String, WAFRegex> portalRegex){
		this.portalRegex = portalRegex;
	}
	
	/**
	 * Returns null both when there are no regexes and when the name is unknown. Otherwise it
	 * returns the pattern compiled when the regex was built.
	 */
	Pattern getPortalRegex(String regexName){
		if(this.portalRegex == null || this.portalRegex.get(regexName) == null){
			return null;
		}
		return this.portalRegex.get(regexName).getCompiledPattern();
	}
	
	/**
	 * Null parts are left out, so a portal with no regexes round-trips without a REGEX section.
	 * Children follow HashMap iteration order, not their input order.
	 */
	public DataFormat getData(FormatFactory format) {
		DataFormat data = format.newInstance();
		if(this.portalID != null){
			data.put(PORTAL_ID, this.portalID);
		}
		if(this.portalConfiguration != null){
            Collection<DataFormat> configurationDataCollection = new ArrayList<>(this.portalConfiguration.size());
            for(WAFConfiguration configuration : this.portalConfiguration.values()){
                DataFormat configurationData = configuration.getData(format);
                configurationDataCollection.add(configurationData);
            }
            data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
        }
		if (this.portalRegex != null) {
			Collection<DataFormat> regexDataCollection = new ArrayList<>(this.portalRegex.size());
			for(WAFRegex regex : this.portalRegex.values()){
				DataFormat regexData = regex.getData(format);
				regexDataCollection.add(regexData);
			}
			data.putChildViaFormat(REGEX, regexDataCollection);
        }
	    return data;
    }
}
