/*
 * Holds at most one rule of each of five kinds (remote IP, HSTS, HTTP method, path traversal and
 * matrix parameter) for an app's default protections. Each field has its own plain getter and
 * setter, with no validation or locking. WAFApp creates an empty holder and replaces it through
 * setWAFAppDefaultProtections.
 */
package com.zoho.waf.agent;

import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.PathTraversalProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;

public class WAFAppDefaultProtection {

    /**
     * Each rule starts null, and its getter returns null until the matching setter runs, so
     * callers must handle a missing rule.
     */
    private RemoteIPProtectionRule remoteIpProtectionRule = null;
    private HSTSAPIProtectionRule hstsProtectionRule = null;
    private HttpMethodProtectionRule methodProtectionRule = null;
    private PathTraversalProtectionRule pathTraversalProtectionRule = null;
    private MatrixParamAPIProtectionRule matrixParamProtectionRule = null;

    public RemoteIPProtectionRule getRemoteIpProtectionRule() {
        return remoteIpProtectionRule;
    }

    /**
     * A null argument is accepted and clears the rule again; the same holds for every other setter
     * here.
     */
    public void setRemoteIpProtectionRule(RemoteIPProtectionRule remoteIpProtectionRule) {
        this.remoteIpProtectionRule = remoteIpProtectionRule;
    }

    public HSTSAPIProtectionRule getHstsProtectionRule() {
        return hstsProtectionRule;
    }

    public void setHstsProtectionRule(HSTSAPIProtectionRule protectionRule) {
        this.hstsProtectionRule = protectionRule;
    }

    public HttpMethodProtectionRule getMethodProtectionRule() {
        return methodProtectionRule;
    }

    public void setMethodProtectionRule(HttpMethodProtectionRule protectionRule) {
        this.methodProtectionRule = protectionRule;
    }

    public PathTraversalProtectionRule getPathTraversalProtectionRule() {
        return pathTraversalProtectionRule;
    }

    public void setPathTraversalProtectionRule(PathTraversalProtectionRule protectionRule) {
        this.pathTraversalProtectionRule = protectionRule;
    }

    public MatrixParamAPIProtectionRule getMatrixParamProtectionRule() {
        return matrixParamProtectionRule;
    }

    public void setMatrixParamProtectionRule(MatrixParamAPIProtectionRule protectionRule) {
        this.matrixParamProtectionRule = protectionRule;
    }
}
