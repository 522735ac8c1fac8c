/*
 * Holds the protection rules attached to one app, one slot for each of nine kinds, where each rule
 * is either referenced by name or defined inline. The two-argument constructor reads each kind's
 * key from a DataFormat. When the key holds a string, it resolves a rule by that name through the
 * app; otherwise it parses the key's first child format into a new rule. getData writes the same
 * keys back: a name when one is set, otherwise the rule's own nested data, so a loaded
 * configuration keeps its shape. The package-private setters replace a rule and keep its paired
 * name field in step.
 */
package com.zoho.waf.agent;

import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public class AppProtection implements DataFormattable{

	/**
	 * These keys are used both when reading in the constructor and when writing in getData, so
	 * renaming one changes the stored format in both directions.
	 */
	public static final String HSTS_PROTECTION = "HSTS_PROTECTION";
	public static final String PATH_TRAVERSAL_PROTECTION = "PATH_TRAVERSAL_PROTECTION";
	public static final String MATRIX_PARAM_PROTECTION = "MATRIX_PARAM_PROTECTION";
	public static final String METHOD_PROTECTION = "METHOD_PROTECTION";
	public static final String REMOTE_IP_PROTECTION = "REMOTE_IP_PROTECTION";
	public static final String SQL_INJECTION_PROTECTION = "SQL_INJECTION_PROTECTION";
	public static final String SSRF_PROTECTION = "SSRF_PROTECTION";
	public static final String XSS_PROTECTION = "XSS_PROTECTION";
	public static final String OS_COMMAND_INJECTION_PROTECTION = "OS_COMMAND_INJECTION_PROTECTION";
	
	/**
	 * Each rule field has a paired name field. A non-null name means the rule was given by
	 * reference and is written back as that name. A null name beside a non-null rule means the
	 * rule was defined inline.
	 */
	private String hstsProtectionRuleName;
	private HSTSAPIProtectionRule hstsProtectionRule;
	private String matrixParamProtectionRuleName;
	private MatrixParamAPIProtectionRule matrixParamProtectionRule;
	private String methodProtectionRuleName;
	private HttpMethodProtectionRule methodProtectionRule;
	private String remoteIpProtectionRuleName;
	private RemoteIPProtectionRule remoteIpProtectionRule;
	
	private String pathTraversalProtectionName;
	private PathTraversalProtection pathTraversalProtection;
	
	private String sqlInjectionProtectionName;
	/**
	 * The four attack kinds share HttpAPIAttackProtection, so which attack a field guards is
	 * decided only by the key it was read from.
	 */
	private HttpAPIAttackProtection sqlInjectionProtection;
	
	private String ssrfProtectionName;
	private HttpAPIAttackProtection ssrfProtection;
	
	private String xssProtectionName;
	private HttpAPIAttackProtection xssProtection;
	
	private String osCommandInjectionProtectionName;
	private HttpAPIAttackProtection osCommandInjectionProtection;

	/**
	 * Leaves every field null, so getData returns an empty format until setters are called.
	 */
	public AppProtection() {
		
	}
	
	/**
	 * Each of the nine blocks repeats the same two-way choice. Any RuleException or APIException
	 * from a lookup or a rule constructor propagates out, and no instance is produced.
	 */
	public AppProtection(WAFApp app, DataFormat data) throws RuleException,APIException {

		// For example, if HSTS_PROTECTION holds the string "strictRule", the name is kept and the
		// rule is fetched from the app. If getString yields null, the nested child under the same
		// key is parsed instead. If neither exists, both fields stay null.
		hstsProtectionRuleName = data.getString(HSTS_PROTECTION);
		if(hstsProtectionRuleName != null) {
			// The cast requires the named rule to be an HSTSAPIProtectionRule; a rule of another
			// class under that name fails with ClassCastException.
			hstsProtectionRule = (HSTSAPIProtectionRule)app.getAppOrDefaultAPIProtectionRule(hstsProtectionRuleName);
		}
		else {
			// In the inline branch the name field stays null, which is what makes getData write
			// the rule's full data back.
			DataFormat hstsProtectionRuleData = data.getFirstChildAsFormat(HSTS_PROTECTION);
			if(hstsProtectionRuleData != null) {
				hstsProtectionRule = new HSTSAPIProtectionRule(app, hstsProtectionRuleData);
			}
		}
		matrixParamProtectionRuleName = data.getString(MATRIX_PARAM_PROTECTION);
		if(matrixParamProtectionRuleName != null) {
			matrixParamProtectionRule = (MatrixParamAPIProtectionRule)app.getAppOrDefaultAPIProtectionRule(matrixParamProtectionRuleName);
		}
		else {
			DataFormat matrixParamProtectionRuleData = data.getFirstChildAsFormat(MATRIX_PARAM_PROTECTION);
			if(matrixParamProtectionRuleData != null) {
				matrixParamProtectionRule = new MatrixParamAPIProtectionRule(app, matrixParamProtectionRuleData);
			}
		}
		methodProtectionRuleName = data.getString(METHOD_PROTECTION);
		if(methodProtectionRuleName != null) {
			methodProtectionRule = (HttpMethodProtectionRule)app.getAppOrDefaultAPIProtectionRule(methodProtectionRuleName);
		}
		else {
			DataFormat methodProtectionRuleData = data.getFirstChildAsFormat(METHOD_PROTECTION);
			if(methodProtectionRuleData != null) {
				methodProtectionRule = new HttpMethodProtectionRule(app, methodProtectionRuleData);
			}
		}
		remoteIpProtectionRuleName = data.getString(REMOTE_IP_PROTECTION);
		if(remoteIpProtectionRuleName != null) {
			remoteIpProtectionRule = (RemoteIPProtectionRule)app.getAppOrDefaultAPIProtectionRule(remoteIpProtectionRuleName);
		}
		else {
			DataFormat remoteIpProtectionRuleData = data.getFirstChildAsFormat(REMOTE_IP_PROTECTION);
			if(remoteIpProtectionRuleData != null) {
				remoteIpProtectionRule = new RemoteIPProtectionRule(app, remoteIpProtectionRuleData);
			}
		}
		pathTraversalProtectionName = data.getString(PATH_TRAVERSAL_PROTECTION);
		if(pathTraversalProtectionName != null) {
			// PathTraversalProtection has its own class, so the cast checks that the referenced
			// rule really is one.
			pathTraversalProtection = (PathTraversalProtection)app.getAppOrDefaultAPIProtectionRule(pathTraversalProtectionName);
		}
		else {
			DataFormat pathTraversalProtectionData = data.getFirstChildAsFormat(PATH_TRAVERSAL_PROTECTION);
			if(pathTraversalProtectionData != null) {
				pathTraversalProtection = new PathTraversalProtection(app, pathTraversalProtectionData);
			}
		}
		sqlInjectionProtectionName = data.getString(SQL_INJECTION_PROTECTION);
		if(sqlInjectionProtectionName != null) {
			// For the attack kinds, the cast checks only the shared HttpAPIAttackProtection class,
			// not which attack the named rule targets.
			sqlInjectionProtection = (HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(sqlInjectionProtectionName);
		}
		else {
			DataFormat sqlInjectionProtectionRuleData = data.getFirstChildAsFormat(SQL_INJECTION_PROTECTION);
			if(sqlInjectionProtectionRuleData != null) {
				sqlInjectionProtection = new HttpAPIAttackProtection(app, sqlInjectionProtectionRuleData);
			}
		}
		ssrfProtectionName = data.getString(SSRF_PROTECTION);
		if(ssrfProtectionName != null) {
			ssrfProtection = (HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(ssrfProtectionName);
		}
		else {
			DataFormat ssrfProtectionRuleData = data.getFirstChildAsFormat(SSRF_PROTECTION);
			if(ssrfProtectionRuleData != null) {
				ssrfProtection = new HttpAPIAttackProtection(app, ssrfProtectionRuleData);
			}
		}
		xssProtectionName = data.getString(XSS_PROTECTION);
		if(xssProtectionName != null) {
			xssProtection = (HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(xssProtectionName);
		}
		else {
			DataFormat xssProtectionRuleData = data.getFirstChildAsFormat(XSS_PROTECTION);
			if(xssProtectionRuleData != null) {
				xssProtection = new HttpAPIAttackProtection(app, xssProtectionRuleData);
			}
		}
		// Same pattern as the other eight. The local variable is named without the "os" prefix,
		// but it reads the OS_COMMAND_INJECTION_PROTECTION key.
		osCommandInjectionProtectionName = data.getString(OS_COMMAND_INJECTION_PROTECTION);
		if(osCommandInjectionProtectionName != null) {
			osCommandInjectionProtection = (HttpAPIAttackProtection)app.getAppOrDefaultAPIProtectionRule(osCommandInjectionProtectionName);
		}
		else {
			DataFormat commandInjectionProtectionRuleData = data.getFirstChildAsFormat(OS_COMMAND_INJECTION_PROTECTION);
			if(commandInjectionProtectionRuleData != null) {
				osCommandInjectionProtection = new HttpAPIAttackProtection(app, commandInjectionProtectionRuleData);
			}
		}
	}

	/**
	 * Each getter returns null when its protection was not configured, so callers must check
	 * before use.
	 */
	public HSTSAPIProtectionRule getHstsProtectionRule() {
		return hstsProtectionRule;
	}
	
	public MatrixParamAPIProtectionRule getMatrixParamProtectionRule() {
		return matrixParamProtectionRule;
	}
	
	public HttpMethodProtectionRule getMethodProtectionRule() {
		return methodProtectionRule;
	}

	public RemoteIPProtectionRule getRemoteIPProtectionRule() {
		return remoteIpProtectionRule;
	}
	
	public PathTraversalProtection getPathTraversalProtection() {
		return pathTraversalProtection;
	}
	
	public HttpAPIAttackProtection getSQLInjectionProtection() {
		return sqlInjectionProtection;
	}
	
	public HttpAPIAttackProtection getSSRFProtection() {
		return ssrfProtection;
	}
	
	/**
	 * Within this class, xssProtection is assigned only by the constructor.
	 */
	public HttpAPIAttackProtection getXSSProtection() {
		return xssProtection;
	}
	
	public HttpAPIAttackProtection getOsCommandInjectionProtection() {
		return osCommandInjectionProtection;
	}

	/**
	 * Taking the name from the rule means getData will write this rule as a reference by name from
	 * now on, even if it was built inline. Passing null clears both fields, so the key is dropped
	 * from getData's output.
	 */
	void setHstsProtectionRule(HSTSAPIProtectionRule hstsProtectionRule) {
		this.hstsProtectionRule = hstsProtectionRule;
		if(this.hstsProtectionRule == null) {
			this.hstsProtectionRuleName = null;
		}
		else {
			hstsProtectionRuleName = hstsProtectionRule.getName();
		}
	}
	
	void setMatrixParamProtectionRule(MatrixParamAPIProtectionRule matrixParamProtectionRule) {
		this.matrixParamProtectionRule = matrixParamProtectionRule;
		if(this.matrixParamProtectionRule == null) {
			this.matrixParamProtectionRuleName = null;
		}
		else {
			matrixParamProtectionRuleName = matrixParamProtectionRule.getName();
		}
	}
	
	void setMethodProtectionRule(HttpMethodProtectionRule methodProtectionRule) {
		this.methodProtectionRule = methodProtectionRule;
		if(this.methodProtectionRule == null) {
			this.methodProtectionRuleName = null;
		}
		else {
			methodProtectionRuleName = methodProtectionRule.getName();
		}
	}

	void setRemoteIpProtectionRule(RemoteIPProtectionRule remoteIpProtectionRule) {
		this.remoteIpProtectionRule = remoteIpProtectionRule;
		if(this.remoteIpProtectionRule == null) {
			this.remoteIpProtectionRuleName = null;
		}
		else {
			remoteIpProtectionRuleName = remoteIpProtectionRule.getName();
		}
	}
	
	void setPathTraversalProtection(PathTraversalProtection pathTraversalProtection) {
		this.pathTraversalProtection = pathTraversalProtection;
		if(this.pathTraversalProtection == null) {
			this.pathTraversalProtectionName = null;
		}
		else {
			pathTraversalProtectionName = pathTraversalProtection.getName();
		}
	}
	
	/**
	 * Like the other setters, this makes the name and the rule agree, so getData emits the
	 * reference rather than the nested data.
	 */
	void setSQLInjectionProtection(HttpAPIAttackProtection sqlInjectionProtection) {
		this.sqlInjectionProtection = sqlInjectionProtection;
		if(this.sqlInjectionProtection == null) {
			this.sqlInjectionProtectionName = null;
		}
		else {
			this.sqlInjectionProtectionName = sqlInjectionProtection.getName();
		}
	}
	
	/**
	 * The parameter name says "Injection", but it fills the SSRF slot and key.
	 */
	void setSSRFProtection(HttpAPIAttackProtection ssrfInjectionProtection) {
		this.ssrfProtection = ssrfInjectionProtection;
		if(this.ssrfProtection == null) {
			this.ssrfProtectionName = null;
		}
		else {
			this.ssrfProtectionName = ssrfInjectionProtection.getName();
		}
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		// A fresh format from the caller's factory is filled key by key. Unconfigured kinds add
		// nothing, so an instance with no rules yields an empty format.
		DataFormat data = formatter.newInstance();
		// The name takes priority over the rule. A rule loaded as "strictRule" is written as
		// HSTS_PROTECTION = "strictRule", not as nested data, so reading the output again resolves
		// it through the app once more.
		if(hstsProtectionRuleName != null) {
			data.put(HSTS_PROTECTION, hstsProtectionRuleName);
		}
		else if(hstsProtectionRule != null) {
			// The inline rule is serialized by its own getData with the same formatter, so the
			// nested format matches the outer one and the constructor's getFirstChildAsFormat can
			// read it back.
			data.putChildViaFormat(HSTS_PROTECTION, hstsProtectionRule.getData(formatter));
		}
		if(matrixParamProtectionRuleName != null) {
			data.put(MATRIX_PARAM_PROTECTION, matrixParamProtectionRuleName);
		}
		else if(matrixParamProtectionRule != null) {
			data.putChildViaFormat(MATRIX_PARAM_PROTECTION, matrixParamProtectionRule.getData(formatter));
		}
		if(methodProtectionRuleName != null) {
			data.put(METHOD_PROTECTION, methodProtectionRuleName);
		}
		else if(methodProtectionRule != null) {
			data.putChildViaFormat(METHOD_PROTECTION, methodProtectionRule.getData(formatter));
		}
		if(remoteIpProtectionRuleName != null) {
			data.put(REMOTE_IP_PROTECTION, remoteIpProtectionRuleName);
		}
		else if(remoteIpProtectionRule != null) {
			data.putChildViaFormat(REMOTE_IP_PROTECTION, remoteIpProtectionRule.getData(formatter));
		}
		if(pathTraversalProtectionName != null) {
			data.put(PATH_TRAVERSAL_PROTECTION, pathTraversalProtectionName);
		}
		else if(pathTraversalProtection != null) {
			data.putChildViaFormat(PATH_TRAVERSAL_PROTECTION, pathTraversalProtection.getData(formatter));
		}
		// The four attack kinds are written under their separate keys even though they share one
		// class, which keeps them apart on reload.
		if(sqlInjectionProtectionName != null) {
			data.put(SQL_INJECTION_PROTECTION, sqlInjectionProtectionName);
		}
		else if(sqlInjectionProtection != null) {
			data.putChildViaFormat(SQL_INJECTION_PROTECTION, sqlInjectionProtection.getData(formatter));
		}
		if(ssrfProtectionName != null) {
			data.put(SSRF_PROTECTION, ssrfProtectionName);
		}
		else if(ssrfProtection != null) {
			data.putChildViaFormat(SSRF_PROTECTION, ssrfProtection.getData(formatter));
		}
		if(xssProtectionName != null) {
			data.put(XSS_PROTECTION, xssProtectionName);
		}
		else if(xssProtection != null) {
			data.putChildViaFormat(XSS_PROTECTION, xssProtection.getData(formatter));
		}
		// This is the last key written. When both fields are null it is omitted, and a constructor
		// reading this output leaves osCommandInjectionProtection null.
		if(osCommandInjectionProtectionName != null) {
			data.put(OS_COMMAND_INJECTION_PROTECTION, osCommandInjectionProtectionName);
		}
		else if(osCommandInjectionProtection != null) {
			data.putChildViaFormat(OS_COMMAND_INJECTION_PROTECTION, osCommandInjectionProtection.getData(formatter));
		}
		// The key order here matches the constructor's read order, but the constructor looks each
		// key up by name, so order does not affect reloading.
		return data;
	}
	
}
