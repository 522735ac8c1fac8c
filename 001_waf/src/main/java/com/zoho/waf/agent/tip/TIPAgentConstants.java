/*
 * Shared constants for the threat-indicator agent: source labels, file extensions and temporary
 * file names, a local folder under the user's home for indicator files, a download path,
 * per-record byte sizes, and storage bucket names.
 */
package com.zoho.waf.agent.tip;

import java.io.File;

public class TIPAgentConstants {
	public static final String TIP= "TIP";
	public static final String CROWD_STRIKE= "CROWD_STRIKE";
	public static final String CERT_IN = "CERT-IN";
	
	public static final String BIN_FILE_EXTENSION = ".bin";
	public static final String ZIP_FILE_EXTENSION = ".zip";
	
	public static final String TIP_AGENT_ZIP ="tip_data.zip";
	public static final String TEMP_ZIP = "temp.zip";
	public static final String TEMP_BIN =  "temp.bin";
	public static final String TEMP = "temp";

	public static final String CHECKSUM_EXTENSION = ".sha256";
	public static final String UNDERSCORE = "_";

	/**
	 * Read once at class load from the user.home system property; it ends with a separator so that
	 * file names can be added directly, as TIP_AGENT_TEMP_FILE does.
	 */
	public static final String TIP_AGENT_DEFAULT_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Zoho_WAF" + File.separator +  "TIPAgent_Files" + File.separator;
	public static final String TIP_AGENT_TEMP_FILE =  TIP_AGENT_DEFAULT_DIRECTORY_PATH + "temp.bin";
	public static final String APPSENSE_LOCAL_DOMAIN = "http://indicator-service.example";
	/**
	 * Ends with an open indicatorType= parameter, so the type value goes straight after it.
	 */
	public static final String FILE_DOWNLOADER_PATH = "/tipAgent/downloadIndicator?indicatorType=";
	
	
	public static final int TYPE_BYTE_SIZE = 1;
	public static final int CONFIDENCE_SCORE_BYTE_SIZE = 1;
	
	public static final String TIP_AGENT_BUCKET_NAME = "tip-agent-files";
	/**
	 * Delivery point and origin view names come from the bucket name with -dp and -ov suffixes, so
	 * renaming the bucket renames both.
	 */
	public static final String TIP_AGENT_DELIVERY_POINT_NAME = TIP_AGENT_BUCKET_NAME + "-dp";
	public static final String TIP_AGENT_ORIGIN_VIEW_NAME = TIP_AGENT_BUCKET_NAME + "-ov";	

}
