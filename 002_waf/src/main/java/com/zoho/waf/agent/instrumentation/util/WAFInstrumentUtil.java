/*
 * Loads Java instrumentation settings and registers them with WAFInstrument, either from a
 * WAFJavaInstrumentation object or from an XML file. xmlToConfig turns the XML into a map from
 * instrument type to the Java classes to instrument. initConfigFromFile passes each entry of that
 * map to WAFInstrument.add. classForName and getSignature wrap the helpers of the same name in the
 * instrumentation library and add handling for null.
 */
package com.zoho.waf.agent.instrumentation.util;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaClass;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.instrumentation.WAFInstrument;
import com.zoho.waf.instrumentation.WAFInstrumentException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.XMLDataFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provides the methods for java instrumentation for WAF Agent
 */
public class WAFInstrumentUtil {
	
	private static final Logger LOGGER = Logger.getLogger(WAFInstrumentUtil.class.getName());

	public static void loadJavaInstrumentationConfig(WAFJavaInstrumentation javaInstrumentation) throws WAFAgentException {
		try {
			// When the instrumentation agent is not loaded, nothing is registered and no exception
			// is thrown; only an INFO message is logged.
			if (WAFCommonUtil.isWAFInstrumentLoaded()) {
				WAFInstrument.add(javaInstrumentation.getInstrumentType(), javaInstrumentation.getInstrumentClasses());
				LOGGER.log(Level.INFO, "Instrument config load was successed");
			}else {
				LOGGER.log(Level.INFO, "Instrument config load failed due instrumentation agent not loaded.");
			}	
		} 
		catch (WAFInstrumentException e) {
			// Registration failures reach the caller as
			// JAVA_INSTRUMENTATION_INITIALIZATION_FAILED, with the original exception as the
			// cause.
			LOGGER.log(Level.SEVERE, "Instrumentation failed", e);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.JAVA_INSTRUMENTATION_INITIALIZATION_FAILED, e);
		}
	}
	
	/**
	 * Errors here are only logged, never thrown: a missing file, malformed XML or an unknown type
	 * attribute all end in the outer catch.
	 */
	public static void initConfigFromFile(File instrumentConfigFile) {
		try {
			Map<WAFInstrument.InstrumentType, List<WAFJavaClass>> instrumentConfigs = xmlToConfig(new FileInputStream(instrumentConfigFile));
			if(instrumentConfigs != null) {
				// The try wraps the whole loop, so if adding one type fails, the types after it in
				// the map are not registered.
				try {
					for (WAFInstrument.InstrumentType type : instrumentConfigs.keySet()) {
						WAFInstrument.add(type, instrumentConfigs.get(type));
					}
					LOGGER.log(Level.INFO, "Instrument config load was successed");
				} catch (WAFInstrumentException e) {
					LOGGER.log(Level.SEVERE, "Instrumentation failed", e);	
				}
			}
			else
				LOGGER.log(Level.SEVERE, "Instrument config load failed");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Instrument config load failed",e);	
		}
	}

	public static Map<WAFInstrument.InstrumentType, List<WAFJavaClass>> xmlToConfig(InputStream inputStream) throws SAXException, IOException {
		Document doc = XMLUtil.parse(WAFCommonUtil.convertInputStreamAsString(inputStream));
		Element  wafInstrumentsEle = doc.getDocumentElement();
		
		// An empty map, not null, is returned when the root has no waf-java-instrumentation
		// children.
		Map<WAFInstrument.InstrumentType, List<WAFJavaClass>> typeToInstrumentClasses = new HashMap<>();
		List<Element> wafInstrumentElements = XMLUtil.getChildElementsByTagName(wafInstrumentsEle, "waf-java-instrumentation");
		if (wafInstrumentElements != null) {
			if (!wafInstrumentElements.isEmpty()) {
				// The type attribute is upper-cased to an enum name, so type="byte" gives BYTE,
				// and a missing attribute also gives BYTE; an unknown value makes valueOf throw
				// IllegalArgumentException.
				for(Element wafInstrumentEle: wafInstrumentElements) {
					// load instrument type and classes based on type
					WAFInstrument.InstrumentType type = wafInstrumentEle.hasAttribute("type") ? WAFInstrument.InstrumentType.valueOf(StringUtil.toUpperCase(wafInstrumentEle.getAttribute("type"))) : WAFInstrument.InstrumentType.BYTE;
					// computeIfAbsent makes elements that share a type share one list, so their
					// classes are merged rather than replaced.
					List<WAFJavaClass> instrumentClasses = typeToInstrumentClasses.computeIfAbsent(type, k -> new ArrayList<WAFJavaClass>());
					for(Element classElement: XMLUtil.getChildElementsByTagName(wafInstrumentEle, "java-class")) {
						// Each java-class element is wrapped as a DataFormat and parsed into a
						// WAFJavaClass.
						DataFormat ro = new XMLDataFormat(classElement);
						WAFJavaClass instrumentClass = new WAFJavaClass(ro);
						instrumentClasses.add(instrumentClass);
					}
				}
			}
		}
		return typeToInstrumentClasses;    
	}
	
	/**
	 * Returns null for a null name, or when the class cannot be found, instead of throwing
	 * ClassNotFoundException.
	 */
	public static Class<?> classForName(String className, ClassLoader classLoader) {
		if (className == null) {
			return null;
		}
		try {
			return com.zoho.waf.instrumentation.util.WAFInstrumentUtil.classForName(className, classLoader);
		}catch(ClassNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * A null signature becomes "()"; any other signature is converted by the instrumentation
	 * library's getSignature.
	 */
	public static String getSignature(String signature) {
		if (signature == null) {
			return "()";
		}
		return com.zoho.waf.instrumentation.util.WAFInstrumentUtil.getSignature(signature);				
	}
	
	/**
	 * Manual run: loads the config from a fixed file path, then opens a connection to a local
	 * server and reads its response code.
	 */
	public static void main(String[] args) throws FileNotFoundException, SAXException, IOException {
		
		File instrumentConfigFile = new File("/home/user/development/repository/appsense/webapps/appsense/WEB-INF/conf/waf-instruments.xml");
		initConfigFromFile(instrumentConfigFile);
		URL url = new URL("http://localhost:8080");
		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection(); 
        httpCon.getResponseCode();
	}
}
