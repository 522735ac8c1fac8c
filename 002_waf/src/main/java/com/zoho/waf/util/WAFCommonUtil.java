/*
 * Static helpers shared across the library: value checks (JSON-looking strings, IPv4 text, dates,
 * empty collections), reading streams and files into strings or byte arrays, hex hashing, loose
 * type coercion of config values, and finding resource, conf and resources directories relative to
 * the context class loader's root. The static initializer builds shared state once at class load:
 * a SecureRandom, a single daemon scheduler thread, and a flag telling whether an instrumentation
 * class is present. Resource loading first asks the class itself, then falls back through
 * getResourceAsPath to the class's library folder and finally to the resources directory beside
 * the application's class root.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.error.GeneralErrorCode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WAFCommonUtil {

	/**
	 * Chunk size for both the char-reading loops and the byte-copy loop.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static final Logger LOGGER = Logger.getLogger(WAFCommonUtil.class.getName());
	public static final long ONE_MB = 1024*1024;
	private static final int IPV4_MAX_OCTET_VALUE = 255;
	private static final String IPV4_REGEX = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$"; 

	/**
	 * Compiled once and shared by every call to match.
	 */
	static Pattern ipv4pattern = Pattern.compile(IPV4_REGEX);
	private static final String WAF_SCHEDULER_THREAD_NAME = "wafng_scheduler";
	private static final ScheduledExecutorService WAF_SCHEDULER;
	public static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static final String CONF = "conf";
	private static final String RESOURCES = "resources";
	/**
	 * Written only by the static initializer and read through isWAFInstrumentLoaded().
	 */
	private static boolean isWAFInstrumentLoaded;
	private static final String RULE_ENGINE = "ruleengine";
	public static final String USERAGENT_PARSER_FILE_PATH =  "regexes.yaml";
	/**
	 * Cache of the last non-null resources directory; getResourcePath keeps the old value when the
	 * directory can no longer be found, and returns null if it was never found.
	 */
	private static String resourcePath;

	/**
	 * Because equals is called on the argument with string literals, only a String "null" or ""
	 * counts as invalid; " " and a StringBuilder holding "null" are valid.
	 */
	public static boolean isValid(Object object){
		return object != null && !object.equals("null") && !object.equals("");
	}

	/**
	 * True for null or an empty list; a list holding only nulls is not invalid here, unlike
	 * isInvalidCollection.
	 */
	public static boolean isInvalid(List<?> objects) {
		if (objects != null && ! objects.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Shape check only: "{}" and "{x}" pass, "{x" fails; a null value throws NullPointerException.
	 */
	public static boolean isJSONObjectFormat(String value) {
		if (value.startsWith("{") && value.endsWith("}")) {
			return true;
		}
		return false;
	}
	
	public static boolean isJSONArrayFormat(String value) {
		if (value.startsWith("[") && value.endsWith("]")) {
			return true;
		}
		return false;
	}

	/**
	 * Class.getResourceAsStream resolves a relative name against the class's package; on a miss, a
	 * file path is built and opened instead, and a missing file becomes an IllegalStateException
	 * carrying the error code's name.
	 */
	public static InputStream getResourceAsStream(Class<?> cls, String resourceName) {
		InputStream inputStream = cls.getResourceAsStream(resourceName);
		if (inputStream != null) {
			LOGGER.log(Level.SEVERE, "Successfully located the resource  \"{0}\" from the class context", new Object[]{ resourceName});
			return inputStream;
		} 
		if (inputStream == null) {

			try
			{
				LOGGER.log(Level.SEVERE, " Failed to locate the resource \"{0}\" from class context", new Object[]{ resourceName});
				String configFile = getResourceAsPath(cls.getName(), resourceName);
				inputStream = new FileInputStream(configFile);
				LOGGER.log(Level.SEVERE, "Successfully located the resource  \"{0}\" from the path \"{1}\"", new Object[]{ resourceName, configFile});
			}
			catch (FileNotFoundException e)
			{
				LOGGER.log(Level.SEVERE,  " Exception occured while loading the  \"{0}\" file \"{1}\"",
						new Object[]{ resourceName, e.getMessage()});
				throw new IllegalStateException(GeneralErrorCode.ERROR_INTERNAL_CONFIG_FILE_NOT_LOADED.name());
			}
		}
		return inputStream;
	}

	/**
	 * Falls back to resourcePath (the resources directory) plus the package as a directory path when
	 * the file is not beside the class. For className "a.b.C" the result is resourcePath/a/b/resourceName.
	 */
	public static String getResourceAsPath(String className, String resourceName) {
		// getLibraryPath ends with a separator, so this names a file in the folder holding the
		// class or its jar.
		String configFile = WAFCommonUtil.getLibraryPath(className) + resourceName;

		if(!Files.exists(Paths.get(configFile)))
		{
			LOGGER.log(Level.SEVERE, " Failed to locate the resource \"{0}\" from the thread context and the file \"{1}\"",				
					new Object[]{resourceName, configFile});
			// Only tried when the first path is absent, and not checked again; a class name
			// without a dot makes substring(0, -1) throw.
			configFile =  getResourcePath() + File.separator + className.substring(0,className.lastIndexOf('.')).replace('.', '/')+ File.separator + resourceName;
		}
		return configFile;
	}

	private static String getResourcePath() {
		File resourcesDir = getResourcesDir();
		if(resourcesDir != null) {
			resourcePath = resourcesDir.getPath();
		}
		return resourcePath;
	}

	public static String getLibraryPath(String className) {
		// For "a.b.C" the looked-up resource is "a/b/C.class".
		String resourceName = className.replaceAll("\\.", "/") + ".class";
		String classLoaderPath = Thread.currentThread().
				getContextClassLoader().getResource(resourceName).getPath();
		// For a jar URL path such as "file:/x/lib/app.jar!/a/b/C.class", skipping the five
		// characters of "file:" up to the "!" leaves "/x/lib/app.jar", and the step below cuts it
		// to "/x/lib".
		if (classLoaderPath.indexOf("!") != -1)
		{
			classLoaderPath = classLoaderPath.substring(5, classLoaderPath.indexOf("!"));
		}
		String libPath = classLoaderPath.substring(0, classLoaderPath.lastIndexOf("/"));
		if (! libPath.endsWith(File.separator)) {
			libPath += File.separator;
		}
		return libPath;
	}

	/**InputStream is converted into string using this method
	 * @param in -input stream
	 * @return converted string
	 */
	public static String convertInputStreamAsString(InputStream in)
	{
		// A null charset makes the reader use the platform default.
		return convertInputStreamAsString(in, null);
	}

	/**
	 * Reads 1024-char chunks until read returns -1; on an IOException it logs and returns whatever
	 * was read so far, and an unknown charset name surfaces as that exception, so the result is
	 * "". The caller's stream is closed either way and the text is trimmed.
	 */
	public static String convertInputStreamAsString(InputStream in, String charset)
	{
		int length = 0;
		StringBuilder content=new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];
		Reader reader = null;
		try
		{
			reader  = charset != null ? new InputStreamReader(in, charset) : new InputStreamReader(in);
			do
			{
				// A read of zero chars keeps the loop going; only -1 ends it.
				length = reader.read(buffer, 0, BUFFER_SIZE);
				if (length > 0)
				{
					content.append(buffer, 0, length);
				}
			}
			while (length >= 0);
		}
		catch(IOException ex)
		{
			LOGGER.log(Level.SEVERE,  "Exception occured while reading input stream -  {0}" , ex.getMessage());
		}
		finally
		{
			// When the reader could not be built, safeClose skips the null reader and the raw
			// stream is still closed.
			safeClose(reader);
			safeClose(in);
		}
		return content.toString().trim();
	}

	/**Closes the given object, logging any failure instead of throwing it
	 * @param closeableObject -object to close, may be null
	 */
	public static void safeClose(Closeable closeableObject)
	{	
		// Null is ignored, so callers can pass a variable that was never assigned.
		if(closeableObject != null)
		{
			try
			{
				closeableObject.close();
			}
			catch(IOException e)
			{
				LOGGER.log(Level.SEVERE,  "Exception occured while try to close the object : {0}, Exception Message : {1}" ,
						new Object[]{ closeableObject.getClass().getName(), e.getMessage()} );
			}
		}
	}

	/**
	 * Stays null if the SHA1PRNG algorithm or SUN provider is unavailable; getSecureRandomNumber
	 * handles that case.
	 */
	public static SecureRandom secureRandom= null;
	static
	{
		try
		{
			secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}
		catch(NoSuchAlgorithmException | NoSuchProviderException e)
		{
			LOGGER.log(Level.SEVERE,  "Exception occurred while creating securerandom instance , exception  : " , e);
		}

		// A daemon thread does not keep the JVM running, and the single thread runs scheduled
		// tasks one at a time.
		WAF_SCHEDULER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() 
		{
			@Override
			public Thread newThread(Runnable r)
			{	
				Thread thread=new Thread(r, WAF_SCHEDULER_THREAD_NAME);
				thread.setDaemon(true);
				return thread;
			}
		});
		
		try 
		{
			// Passing false only checks that the class can be found, without running its static
			// initializer.
			Class.forName("com.zoho.waf.instrumentation.WAFInstrumentClassLookup", false, WAFCommonUtil.class.getClassLoader());
			isWAFInstrumentLoaded = true;
       } 
		catch (ClassNotFoundException cnfe) 
		{
			isWAFInstrumentLoaded = false;
		}
	}

	/**
	 * Returns 0 to 49, or 0 when no SecureRandom could be created.
	 */
	public static int getSecureRandomNumber(){
		return secureRandom!=null ? secureRandom.nextInt(50) : 0;
	}

	/**
	 * Like convertInputStreamAsString but rethrows read errors; FileReader decodes with the
	 * platform default charset, and the text is trimmed.
	 */
	public static String convertFileToString(final File file) throws IOException
	{
		int length = 0;
		StringBuilder content = new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));      
			while ((length = reader.read(buffer)) != -1)
			{
				content.append(String.valueOf(buffer, 0, length));
			}
		}
		catch (IOException ex)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while reading File -  {0}", ex.getMessage());
			throw ex;
		}
		finally 
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException ex)
			{
				LOGGER.log(Level.SEVERE, "Unable to close Buffer reader");
				throw ex;
			}
		}
		return content.toString().trim();
	}

	/**
	 * With prefix "tmp", a clock of 1000 ms and a random 42, the name is "tmp100042"; names from
	 * the same millisecond collide whenever the random part repeats.
	 */
	public static String getRandomFileName(String fileprefix){
		return fileprefix+System.currentTimeMillis()+getSecureRandomNumber();
	}

	/**
	 * Lower 10, no operator and upper 20 gives "10-20"; with operator "<" it gives "10<20".
	 */
	public static String toRuleString(Range range) {
		return range.getLowerLimit() + (range.getRelationalOperator() != null ? range.getRelationalOperator() : "-") + range.getUpperLimit();
	}

	/**  
	 *  This method checks whether the given string is valid IPV4 address or not.
	 *  It validates the IPV4 address based on the standard set for IPV4.
	 *  Regex used is {@value WAFCommonUtil#IPV4_REGEX}
	 *  	
	 * @param inet4Address
	 * @return
	 */
	public static boolean isValidInet4Address(String inet4Address){
		// Null input or a non-matching string gives null and so false.
		String[] groups = match(inet4Address);

		if(groups==null){
			return false;
		}

		for(String ipSegment : groups) {
			if(ipSegment == null || ipSegment.length() == 0) {
				return false;
			}
			int iIpSegment = 0;
			try{
				iIpSegment = Integer.parseInt(ipSegment);
			} catch(NumberFormatException e){
				return false;
			}
			/* Each octet has a maximum value of 255*/
			if(iIpSegment>IPV4_MAX_OCTET_VALUE)
				return false;
			if(ipSegment.length() > 1 && ipSegment.startsWith("0")) {
				return false;
			}
		}
		return true;
	}


	/**Matches the given value against the IPv4 regular expression.
	 * @param value IP address
	 * @return the four octet groups if the value matches, otherwise null
	 */
	public static String[] match(String value){
		if (value == null) {
			return null;
		}
		Matcher matcher = ipv4pattern.matcher(value);
		if (matcher.matches()) {
			// groupCount is 4 for this pattern; group 0 is the whole match, hence the j+1 offset.
			int count = matcher.groupCount();
			String[] groups = new String[count];
			for (int j = 0; j < count; j++) {
				groups[j] = matcher.group(j+1);
			}
			return groups;
		} else {
			return null;
		}
	}
	/**
	 * Instance method, unlike the rest; the formats are tried in order and the first that parses
	 * wins. parse(String) may accept text that only begins with a valid date, and a bad pattern
	 * string throws IllegalArgumentException uncaught.
	 */
	public boolean isValidDate(String value,List<String> datePattern){
		if(value==null || datePattern == null || datePattern.isEmpty()){
			return false;
		}else{
			for (String format : datePattern) {
				// A fresh formatter for each format, so no formatter is shared between calls.
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				formatter.setLenient(false);// strict parsing, so dates not representable under the format are rejected
				try {
					formatter.parse(value);
					return true;
				}  catch (ParseException e) {
					continue ;
				}
			}
			return false;
		}
	}

	/**
	 * Reads the stream to its end but does not close it.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copy(is, os);
		return os.toByteArray();
	}
	public static int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		// Every byte has already been copied; -1 only signals that the count does not fit in an
		// int.
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}
	public static long copyLarge(InputStream input, OutputStream output)throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while ((n = input.read(buffer))!= -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static String getMaskedUrl(String urlString){
		int index = -1;
		if(urlString!=null && (index = urlString.indexOf("?"))!=-1){
			String queryStringStrippedUrl = urlString.substring(0, index+1);
			return queryStringStrippedUrl+"****";
		}
		return urlString;
	}

	/**
	 * Returns the WAF scheduler which is a single thread scheduler
	 * @return
	 */
	public static ScheduledExecutorService getWafScheduler(){
		return WAF_SCHEDULER;
	}

	/**
	 * Loads the class through the current thread's context class loader without initializing it.
	 */

	public static Class<?> forName(String name) throws ClassNotFoundException {
		// The context loader can differ from the loader of this class, which the static
		// initializer uses instead.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return Class.forName(name, false, classLoader);
	}
	
	/**
	 * Converting the Object value as List
	 * @param valObject	String array or List value
	 * @return	List<Object> 
	 */
	public static List<Object> convertObjectToList(Object valObject){
		// A String[] is copied into a new list, a List is returned as the same instance so edits
		// are shared, and anything else, including null, yields an empty list.
		List<Object> valueList = new ArrayList<>();
		if(valObject instanceof String[]){
			for(String val : (String[])valObject){
				valueList.add(val);
			}
		}
		else if(valObject instanceof List){
			valueList=(List)valObject;
		}
		return valueList;
	}

	/**
	 * @param objects - collection to check
	 * @return true if the collection is null, or non-empty with only null elements
	 */
	public static <T> boolean isInvalidCollection(Collection<T> objects) {
		// null gives true, [] gives false, [null, null] gives true, and [null, "a"] gives false.
		return objects == null || (!objects.isEmpty() && objects.stream().filter(Objects::nonNull).count()==0);
	}

	/**
	 * @return the configuration directory of application, or null like getConfDir when the class
	 * loader has no folder
	 */
	public static String getConfigurationDir(boolean endsWithFileSeparator) {

		// getResource("") yields the root of the context loader's class path, for example
		// "/app/classes/"; its parent "/app" gets "conf" appended, giving "/app/conf".
		URL libURL = Thread.currentThread().getContextClassLoader().getResource("");
		if(libURL == null) {
			return null;
		}
		String libPath = libURL.getPath();
		File libDir = new File(libPath);
		String serverHomePath = libDir.getParent();

		String confDirPath;
		// Avoids a doubled separator when the parent already ends with one.
		if(serverHomePath.endsWith(File.separator)){
			confDirPath = serverHomePath + CONF ;
		}
		else{
			confDirPath = serverHomePath + File.separator + CONF;
		}
		if(endsWithFileSeparator){
			confDirPath = confDirPath + File.separator;
		}
		return confDirPath;
	}


	/**
	 * @return hashed plainText
	 */
	public static String getHash(String plainText, String algorithm) {
		// Any failure, such as an unknown algorithm name or a null plainText, is logged and turned
		// into null; "SHA-256" yields 64 hex chars.
		byte[] hashed = null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(algorithm);
			hashed = digest.digest(plainText.getBytes("UTF-8"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occured while calculating Hash Value. Message : {0}", new Object[]{e.getMessage()});
			return null;
		}
		return WAFCommonUtil.getHexValue(hashed);
	}

	public static String getHexValue(byte[] input) {
		// Two chars per byte: byte 0xAF gives high (0xAF & 0xF0) >> 4 = 10, which is 'a', and low
		// 15, which is 'f', so "af"; masking before the shift keeps negative bytes from
		// sign-extending.
		char[] b16 = new char[input.length * 2];
		int i = 0;
		for (byte c : input) {
			int low = c & 0xf;
			int high = ((c & 0xf0) >> 4);
			b16[i++] = HEX[high];
			b16[i++] = HEX[low];
		}
		return new String(b16);
	}

	/**
	 * The application directory is the parent of the class-path root, and conf and resources are
	 * looked up beside that root.
	 */
	public static File getAppDir() {
		URL libURL = Thread.currentThread().getContextClassLoader().getResource("");
		String libPath = libURL != null ? libURL.getPath() : null;
		if(libPath != null){
			return new File(libPath).getParentFile();
		}
		return null; 
		}

	public static File getConfDir(){
		File libDir = getAppDir();
		return libDir != null ? new File(libDir, CONF) : null;
	}

	public static File getResourcesDir() {
		File libDir = getAppDir();
		return libDir != null ? new File(libDir, RESOURCES) : null;
	}

	/**
	 *Instrumented wafs-sdk class is loaded or not
	 * Returns TRUE if it is instrumented else false
	 */
	public static final boolean isWAFInstrumentLoaded() {
		return isWAFInstrumentLoaded;
	}

	/**
	 * @return the rule engine resource directory of application
	 */
	public static File getRuleEngineResourceDir() {
		// Resolves rule engine files under resources/ruleengine, or null when no resources
		// directory is known.
		File resourcesDir = getResourcesDir();
		return resourcesDir != null ? new File(getResourcesDir(),RULE_ENGINE ) : null;
	}
	
	/**
	 * Null and unsupported types such as Short or Double give -1, which cannot be told apart from
	 * a real -1; a non-numeric String throws NumberFormatException.
	 */
	public static long toLong(Object obj){
		if(obj == null){
			return -1;
		}
		if(obj instanceof Long){
			return (Long)obj;
		}
		if(obj instanceof Integer){
			Integer integer = (Integer)obj;
			return integer.longValue();
		}
		if(obj instanceof String){
			return Long.parseLong((String)obj);
		}
		return -1;
	}
	
	/**
	 * Same rules as toLong, but a Long also gives -1.
	 */
	public static int toInt(Object obj){
		if(obj == null){
			return -1;
		}
		if(obj instanceof Integer){
			return (Integer)obj;
		}
		if(obj instanceof String){
			return Integer.parseInt((String)obj);
		}
		return -1;
	}
	
	/**
	 * Only "true", ignoring case, yields true; null yields false.
	 */
	public static boolean toBoolean(String str) {
		return Boolean.parseBoolean(str);
	}
	
	public static boolean toBoolean(Object obj){
		return toBoolean(false, obj); 
	}
	
	/**
	 * A String never yields the default: "yes" gives false even when defualtVal is true.
	 */
	public static boolean toBoolean(boolean defualtVal, Object obj){
		if(obj == null){
			return defualtVal;
		}
		if(obj instanceof Boolean){
			return (Boolean)obj;
		}
		if(obj instanceof String){
			return toBoolean((String)obj);
		}
		return defualtVal; 
	}

    /**
     * A missing or unreadable file gives empty or partly loaded Properties after logging;
     * load(InputStream) decodes as ISO 8859-1.
     */
    public static Properties convertFileAsProperties(String filePath) {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(filePath);
          props.load(fis);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the app.properties file.", ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING,"Exception encountered while closing FileInputStream of app.properties", ex);
                }
            }
        }
        return props;
    }
    
    /**
     * Only the exact lowercase strings count, so "TRUE" is false while Boolean.TRUE is true.
     */
    public static boolean isBoolean(Object booleanObj){
    	return (("true".equals(booleanObj)) || ("false".equals(booleanObj)) || (booleanObj instanceof Boolean)) ;
    }
}
