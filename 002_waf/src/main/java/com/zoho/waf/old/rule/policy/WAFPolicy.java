/*
 * Loads XML security policy files into one root WAFPolicy per identifier, kept in a static map.
 * init resets that identifier and collects the files named in a comma-separated list; a directory
 * contributes its security*.xml files, with security-http-headerpolicy.xml first. Each file is
 * parsed into the same root policy, referred policies are handled once all are merged, then the
 * load time is stamped and temp directories are prepared. reInitConfiguration later compares file
 * modification times with that stamp and reloads when a file is newer. The file list, load time
 * and config path are single static values shared by all identifiers, so they reflect the most
 * recent init call.
 */
package com.zoho.waf.old.rule.policy;

import com.zoho.waf.core.util.FileUtil;
import com.zoho.waf.old.rule.Configuration;
import com.zoho.waf.old.rule.Rule;
import com.zoho.waf.old.rule.RuleException;
import com.zoho.waf.old.util.error.SystemConfigurationException;
import com.zoho.waf.old.util.error.SystemErrorCode;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.xml.DOMParserAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WAFPolicy extends Policy {
	/**
	 * One merged root policy per identifier; the first initConfig call creates it and later files
	 * are added into it.
	 */
	private static Map<String, WAFPolicy> rootConfig= new HashMap<>();

	private static List<File> configurationFiles = new ArrayList<>();

	private static final Logger LOGGER = Logger.getLogger(WAFPolicy.class.getName());

	/**
	 * Milliseconds of the last completed load, -1 until one finishes.
	 */
	private static long lastUpdatedTime = -1;

	private static String configPath;

	private static String config;


	public WAFPolicy(Rule parent, Element element) {
		super(parent, element, Policy.POLICY_TYPE.ROOT);
		initFlattenedMap();
	}

	public static void init(String identifier,String filePathConfig) throws RuleException, WAFPolicyException, SystemConfigurationException {
		init(identifier , "" , filePathConfig);
	}

	public static void init(String identifier, String serverHome, String filePathConfig) throws RuleException, WAFPolicyException, SystemConfigurationException {
		configPath = filePathConfig;
		// Lets plain concatenation form a path: the two-argument init passes "", which becomes
		// File.separator, so "conf/security.xml" resolves to "/conf/security.xml".
		if(!serverHome.endsWith(File.separator)) {
			serverHome = serverHome + File.separator;
		}
		// The old policy is dropped first so a reload starts empty instead of merging into the
		// previous rules.
		reset(identifier);
		configurationFiles.clear();
		if(filePathConfig !=null) {
			String[] filePaths = filePathConfig.split(",");
			for(String filePath : filePaths) {
				File file = new File(serverHome+filePath.trim());
				if(file.isDirectory()) {
					for (File childfile : file.listFiles()) {
						if(childfile.isFile() && "security-http-headerpolicy.xml".equals(childfile.getName())){
							// Index 0 makes the header policy the first file parsed; other
							// children need the security prefix and .xml suffix and are otherwise
							// skipped without error.
							configurationFiles.add(0, childfile);
						} else if(childfile.isFile() && !configurationFiles.contains(childfile) && childfile.getName().startsWith("security") && childfile.getName().endsWith(".xml")){
							configurationFiles.add(childfile);
						}
					}
					continue;
				}
				if(file.exists() ){
					// A file named explicitly must follow the naming rule or the whole init fails,
					// whereas a missing file is only logged.
					validateFileName(file.getName(), "security", ".xml");
					configurationFiles.add(file);
				}
				else {
					LOGGER.log(Level.INFO, "The file \"{0}\" not found in , server home : {1}  ", new Object[] {file.getName(), serverHome});
				}
			}
		}
		initConfigFiles(identifier, serverHome);
		initTempFolder();
	}

	private static void initTempFolder() throws SystemConfigurationException {
		if(FileUtil.TEMPDIR == null) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION, "System property \"java.io.tmpdir\" is null");
		}
		File tmpDir = new File(FileUtil.TEMPDIR);
		if(!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION, "Failed to create temp directory :"+FileUtil.TEMPDIR);
		}
		File tempFileUploadDir = new File(FileUtil.TEMPDIR, "waf_fileupload");
		if(!tempFileUploadDir.isDirectory() && !tempFileUploadDir.mkdir()) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION, "Failed to create file upload directory \"waf_fileupload\" under temporary directory \""+FileUtil.TEMPDIR+"\"");
		}
	}

	private static void initConfigFiles(String identifier, String serverHome) throws WAFPolicyException {
		for(File configFile : configurationFiles){
			try {
				initConfig(identifier, configFile);
			} catch (Exception e) {
				// The first file that fails stops the load, so lastUpdatedTime keeps its previous
				// value.
				LOGGER.log(Level.INFO, "Exception occurred while init the file {0}, server home : {1} , Exception {2} ", new Object[] {configFile.getName(), serverHome, e.getMessage()});
				throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
			}
		}
		// Runs once, after all files are merged; skipped when no file produced a root for this
		// identifier.
		if(rootConfig.containsKey(identifier)) {
			doPostProcess(identifier);
		}
		lastUpdatedTime = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "WAF CONFIGURATIONS LOADED SUCCESSFULLY : {0} ", new Object[] {configPath});
	}

	private static void doPostProcess(String identifier) throws WAFPolicyException {
		rootConfig.get(identifier).handleReferredPolicies();
	}

	public static void initConfig(String identifier, File configFile) throws RuleException, WAFPolicyException {
		Document document = null;
		try {
			document = XMLUtil.parse(configFile);
		} catch (SAXException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
		}
		Element root = document.getDocumentElement();
		initConfig(identifier, root);
	}

	public static void initConfig(String identifier, Element root) throws RuleException, WAFPolicyException  {
		// With no root yet, the policy is built from this element; a null element then leaves it
		// as built and skips init.
		if(!rootConfig.containsKey(identifier)) {
			WAFPolicy wafpolicy = new WAFPolicy(null, root);
			rootConfig.put(identifier, wafpolicy);
		}
		if(root != null) {
			rootConfig.get(identifier).init(root);
		}
	}

	static void validateFileName(String fileName, String prefix, String suffix) throws RuleException, WAFPolicyException {
		if (!(fileName.startsWith(prefix) && fileName.endsWith(suffix))) {
			LOGGER.log(Level.SEVERE, "The name of the {1} file should starts with \"{0}\" and ends with \"{1}\". Hence \"{2}\" is not allowed", new Object[] {prefix, suffix, fileName});
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION);
		}
	}
	
	public static WAFPolicy getRootConfig(String identifier) {
		if(rootConfig.containsKey(identifier))
			return rootConfig.get(identifier);
		return null;
	}
	
	/**
	 * When nothing is loaded, a learning-mode policy is created and stored, so later calls return
	 * the same object.
	 */
	public static  WAFPolicy setOrGetRootConfig(String identifier) {
		WAFPolicy policy = getRootConfig(identifier);
		if(policy!=null)
		{
			return policy;
		}
		WAFPolicy learnPolicy = new WAFPolicy(null, null);
		learnPolicy.setConfiguration(new Configuration("validation.mode", "learning"));
		rootConfig.put(identifier, learnPolicy);
		return learnPolicy;
	}

	public String toXML() {
		DocumentBuilder docBuilder = DOMParserAPI.getDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element waf = doc.createElement("waf");
		toXML(waf,doc);
		doc.appendChild(waf);
		try {
			return XMLUtil.toString(doc);
		}catch(Exception e) {
			// A serialization failure yields null rather than an exception.
			return null;
		}

	}

	public static void reset(String identifier) {
		// Unknown identifiers are ignored; otherwise the flattened map is reset before the policy
		// leaves the map.
		if(rootConfig.containsKey(identifier)) {
			rootConfig.get(identifier).resetFlattenedMap();
			rootConfig.remove(identifier);
		}
	}

	/**
	 * Synchronized so two callers of this method cannot reload at the same time. Only files from
	 * the last init are checked, and the learned-policy file is skipped. The loop keeps the newest
	 * modification time and stops at the first file newer than the last load: with lastUpdatedTime
	 * 1000 and files at 900 and 1200 it breaks at 1200 and reloads.
	 */
	public static synchronized boolean reInitConfiguration(String identifier) throws Exception {
		long lastModifiedTime = -1;

		//Ignoring the policy file which is updated by WAF for not reinitializing config
		for (File f : configurationFiles) {
			if (f.getName().equals("security-waflearnedpolicy.xml")) {
				continue;
			}
			if(lastModifiedTime < f.lastModified())
			{
				lastModifiedTime = f.lastModified();
			}
			if(lastUpdatedTime < lastModifiedTime) {
				break;
			}
		}

		//lastModifiedTime will be greater only during policy file modification
		//any other file modifications inside config directory will not reload policy
		if(lastUpdatedTime < lastModifiedTime) {
			reset(identifier);
			// The identifier fills the serverHome argument, which initConfigFiles uses only in its
			// log message.
			initConfigFiles(identifier,identifier);
			return true;
		}
		return false;
	}
}
