package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to instrument and the methods to hook in it, read from
 * {@code <java-class class-name=".."><java-class-method method-name=".." method-signature=".."/></java-class>}
 * or the same keys in JSON (CLASS_NAME, JAVA_CLASS_METHOD, METHOD_NAME, METHOD_SIGNATURE).
 */
public class WAFJavaClass {

	private final String className;
	/**
	 * Method name to the JVM descriptors of its hooked overloads.
	 */
	private final Map<String, List<String>> methods = new LinkedHashMap<>();

	public WAFJavaClass(DataFormat data) {
		this.className = data.getString("CLASS_NAME");
		Collection<DataFormat> methodsData = data.getAllChildAsFormat("JAVA_CLASS_METHOD");
		if (methodsData != null) {
			for (DataFormat methodData : methodsData) {
				String signature = methodData.getString("METHOD_SIGNATURE");
				// An empty signature is taken as none given.
				signature = WAFInstrumentUtil.getSignature(WAFCommonUtil.isValid(signature) ? signature : null);
				methods.computeIfAbsent(methodData.getString("METHOD_NAME"), k -> new ArrayList<>()).add(signature);
			}
		}
	}

	public String getClassName() {
		return className;
	}

	public Map<String, List<String>> getMethods() {
		return Collections.unmodifiableMap(methods);
	}
}
