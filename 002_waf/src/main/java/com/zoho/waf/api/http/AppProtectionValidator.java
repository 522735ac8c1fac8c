/*
 * Runs the per-request protection checks for HTTP API calls in a fixed order, stopping at the
 * first check that throws. validate is the entry point: it passes only HttpAPIDefinition inputs to
 * validateAPI, and when a check fails it reports the blocked attack to the shared
 * HttpAccessTracker before rethrowing. Each rule check reads its settings from the AppProtection
 * and hands the request to a dedicated validator or detector object, while the firewall IP lists
 * come from the agent proxy's app. Grey-listed IPs and malicious referers are only recorded as
 * suspected events through WAFAPITransaction and do not stop the request. The path traversal
 * protector built during validation is kept in a field so callers can retrieve it afterwards.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.core.parser.URLParser;
import com.zoho.waf.agent.core.type.Domain;
import com.zoho.waf.agent.core.type.IP;
import com.zoho.waf.agent.core.type.URL;
import com.zoho.waf.agent.error.AppProtectionException;
import com.zoho.waf.agent.http.HttpAccessTracker;
import com.zoho.waf.agent.ip.WAFAppFirewallIPList;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionValidator;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionValidator;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionValidator;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.protection.attack.HttpAPIAttackDetector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.HttpAPIPathTraversalProtector;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.URLUtil;
import com.zoho.waf.util.constant.AppConstant;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class AppProtectionValidator {

    private static final Logger LOGGER = Logger.getLogger(AppProtectionValidator.class.getName());
    private final WAFAgentProxy agentProxy;
    private final AppProtection appProtection;
    /**
     * Receives a blocked call for each rejected request, either from validate's catch block or
     * from newAppProtectionException.
     */
    private HttpAccessTracker tracker;
    /**
     * Null until a request with path traversal protection enabled passes through validateAPI;
     * after that it holds the protector built for the latest such request.
     */
    private HttpAPIPathTraversalProtector pathTraversalProtector;

    /**
     * Event label for grey-listed remote IPs; it is public, unlike the two referer labels below.
     */
    public static final String GREY_LISTED_REMOTE_IP = "Grey Listed Remote IP";
    private static final String MALICIOUS_REFERER_DOMAIN = "Malicious Referer Domain";
    private static final String MALICIOUS_REFERER_URL = "Malicious Referer URL";

    /**
     * Nothing is checked at construction; the tracker passed here is the one that blocked outcomes
     * are reported to.
     */
    public AppProtectionValidator(WAFAgentProxy agentProxy, AppProtection appProtection, HttpAccessTracker tracker) {
        this.agentProxy = agentProxy;
        this.appProtection = appProtection;
        this.tracker = tracker;
    }

    /**
     * Inputs that are not HttpAPIDefinition are accepted without any check. For HTTP APIs, the
     * error code of a caught failure decides how the block is recorded: APIValidationErrorCode and
     * AttackProtectionErrorCode carry an attack to report, and any other code records a plain
     * block. AppProtectionException is not among the caught types; its block is recorded when
     * newAppProtectionException creates it.
     */
    public void validate(TypeDefinition definition) throws AppProtectionException, APIValidationException, APIParseException, RuleException, AttackProtectionException {
        if (definition instanceof HttpAPIDefinition) {
            try {
                validateAPI((HttpAPIDefinition) definition);
            } catch (AttackProtectionException | APIValidationException | APIParseException | RuleException e) {
                if (e.getErrorCode() instanceof APIValidationErrorCode) {
                    APIValidationErrorCode apiValidationErrorCode = (APIValidationErrorCode) e.getErrorCode();
                    tracker.blocked(apiValidationErrorCode.getAttack());
                } else if (e.getErrorCode() instanceof AttackProtectionErrorCode) {
                    AttackProtectionErrorCode attackProtectionErrorCode = (AttackProtectionErrorCode) e.getErrorCode();
                    tracker.blocked(attackProtectionErrorCode.getAttack());
                } else {
                    tracker.blocked();
                }
                // Rethrowing the same exception lets callers still see which check failed after
                // the block has been recorded.
                throw e;
            }
        }
    }

    /**
     * Validates the HTTP API request.
     *
     * @param apiDefinition the definition of the HTTP API to validate
     * @throws AppProtectionException      if an application protection exception occurs
     * @throws APIValidationException      if an API validation exception occurs
     * @throws APIParseException           if an API parse exception occurs
     * @throws RuleException               if a rule exception occurs
     * @throws AttackProtectionException   if an attack protection exception occurs
     */

    private void validateAPI(HttpAPIDefinition apiDefinition) throws AppProtectionException, APIValidationException, APIParseException, RuleException, AttackProtectionException {

        String uri = apiDefinition.getPath();
        String method = apiDefinition.getMethod();
        String remoteIP = apiDefinition.getRemoteAddr();

        // validate for http strict transport security protection
        HSTSAPIProtectionRule hstsProtectionRule = appProtection.getHstsProtectionRule();

        // The scheme must be known for HSTS to be judged, so a request with a null scheme skips
        // this check even when the rule is enabled.
        if (hstsProtectionRule != null && hstsProtectionRule.isEnabled() && apiDefinition.getScheme() != null) {

            HSTSAPIProtectionValidator hstsApiValidator = new HSTSAPIProtectionValidator(hstsProtectionRule, apiDefinition);

            if (!hstsApiValidator.checkProtection()) {
                LOGGER.log(Level.SEVERE, "Insecure transport. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
                throw newAppProtectionException(APIValidationErrorCode.INSECURE_TRANSPORT);
            }
        }

        PathTraversalProtection pathTraversalProtection = appProtection.getPathTraversalProtection();
        if (pathTraversalProtection != null && pathTraversalProtection.isEnabled()) {

            // Detection runs before the protector is built; the return of detect() is not read, so
            // if detect() throws, the protector is never created or stored for this request.
            HttpAPIAttackDetector pathTraversalAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy, pathTraversalProtection.getAttackDetection(), apiDefinition);
            pathTraversalAttackDetector.detect();

            // Stored in the field rather than a local variable so that getPathTraversalProtector
            // can return it after validation ends.
            pathTraversalProtector = new HttpAPIPathTraversalProtector(pathTraversalProtection, apiDefinition);
            pathTraversalProtector.protectBeforeAPIAccess();
        }

        MatrixParamAPIProtectionRule matrixParamRule = appProtection.getMatrixParamProtectionRule();

        if (matrixParamRule != null && matrixParamRule.isEnabled()) {

            MatrixParamAPIProtectionValidator matrixParamValidator = new MatrixParamAPIProtectionValidator(matrixParamRule, apiDefinition);
            if (!matrixParamValidator.checkProtection()) {
                LOGGER.log(Level.SEVERE, "Request URI with path or matrix parameter is not allowed . Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
                throw newAppProtectionException(APIValidationErrorCode.MATRIX_PARAMETER_NOT_ALLOWED);
            }
        }

        HttpMethodProtectionRule methodRule = appProtection.getMethodProtectionRule();

        if (methodRule != null && methodRule.isEnabled()) {

            HttpMethodProtectionValidator validator = new HttpMethodProtectionValidator(methodRule, apiDefinition);

            if (!validator.checkProtection()) {
                LOGGER.log(Level.SEVERE, "Invalid method. Http API : {0}, Method : {1}", new Object[]{uri, method});
                throw newAppProtectionException(APIValidationErrorCode.INVALID_METHOD);
            }
        }

        // Remote IP protection validation

        if (!this.checkRemoteIPProtection(apiDefinition)) {
            LOGGER.log(Level.SEVERE, "Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}", new Object[]{uri, method, remoteIP});
            // Thrown directly rather than through newAppProtectionException, so the tracker learns
            // of this block only in validate's catch, through the attack of INVALID_REMOTE_IP.
            throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
        }

        // The four attack detectors below run in this order: SQL injection, SSRF, XSS, OS command
        // injection. Each runs only when its protection exists and is enabled, and the first that
        // throws ends validation.
        HttpAPIAttackProtection sqlInjectionProtection = appProtection.getSQLInjectionProtection();

        if (sqlInjectionProtection != null && sqlInjectionProtection.isEnabled()) {

            HttpAPIAttackDetector sqlInjectionAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy, sqlInjectionProtection.getAttackDetection(), apiDefinition);
            sqlInjectionAttackDetector.detect();
        }

        HttpAPIAttackProtection ssrfProtection = appProtection.getSSRFProtection();

        if (ssrfProtection != null && ssrfProtection.isEnabled()) {

            HttpAPIAttackDetector ssrfAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy, ssrfProtection.getAttackDetection(), apiDefinition);
            ssrfAttackDetector.detect();
        }

        HttpAPIAttackProtection xssProtection = appProtection.getXSSProtection();

        if (xssProtection != null && xssProtection.isEnabled()) {

            HttpAPIAttackDetector xssAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy, xssProtection.getAttackDetection(), apiDefinition);
            xssAttackDetector.detect();
        }

        HttpAPIAttackProtection commandInjectionProtection = appProtection.getOsCommandInjectionProtection();

        if (commandInjectionProtection != null && commandInjectionProtection.isEnabled()) {

            HttpAPIAttackDetector commandInjectionAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy, commandInjectionProtection.getAttackDetection(), apiDefinition);
            commandInjectionAttackDetector.detect();
        }

        // Runs last and only records suspected events, so it is reached only when every earlier
        // check has passed.
        checkReferer(apiDefinition);
    }

    /**
     * Checks the remote IP protection for the given HTTP API definition.
     *
     * @param apiDefinition the HTTP API definition to check
     * @return true if the remote IP protection passes, false otherwise
     * @throws APIParseException         if an API parsing exception occurs
     * @throws APIValidationException    if an API validation exception occurs
     * @throws RuleException             if a rule exception occurs
     */
    private boolean checkRemoteIPProtection(HttpAPIDefinition apiDefinition) throws APIParseException, APIValidationException, RuleException {
        String remoteIP = apiDefinition.getRemoteAddr();

        WAFAppFirewallIPList appFirewallIPList = agentProxy.getWAFApp().getAppFirewallIPList();

        // The firewall lists are skipped when the app has none or when the path is one of the
        // agent's own URLs, so agent endpoints are not held to the black, white or grey lists.
        if (appFirewallIPList != null && !AppConstant.AGENT_SCOPED_URLS.isAgentUrl(apiDefinition.getPath())) {
            IP ip = new IP(remoteIP);
            // Only IPv4 addresses are matched against the lists, which hold addresses as longs;
            // any other address goes straight to the remote IP rule below.
            if (ip.isIPv4()) {
                long ipAsLong = ip.getIPv4AsLong();
                // Check if the IP is in the BlackListIPs
                if (isPresentInFirewallIPs(appFirewallIPList.getBlackListIPs(), ipAsLong)) {
                    AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Black Listed Remote IP", apiDefinition);
                    WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
                    LOGGER.log(Level.SEVERE, "Blacklisted IP \"{0}\" encountered, so blocking the request", remoteIP);
                    return false;
                }

                if (appFirewallIPList.getWhiteListIPs() != null && !appFirewallIPList.getWhiteListIPs().contains(ipAsLong)) {
                    AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Non White Listed Remote IP", apiDefinition);
                    WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
                    LOGGER.log(Level.INFO, "Non Whitelisted IP \"{0}\" encountered, so blocking the request", remoteIP);
                    return false;
                }

                // Greylist IPs are not blocked, only tracked as suspected
                if (isPresentInFirewallIPs(appFirewallIPList.getGreyListIPs(), ipAsLong)) {
                    AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(GREY_LISTED_REMOTE_IP, apiDefinition);
                    WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
                }
            }
        }

        // Reached when the lists were skipped or nothing was blocked; a grey-listed address also
        // continues here. Without an enabled rule the address passes.
        RemoteIPProtectionRule remoteIpProtectionRule = appProtection.getRemoteIPProtectionRule();

        if (remoteIpProtectionRule != null && remoteIpProtectionRule.isEnabled()) {

            RemoteIPProtectionValidator remoteIpValidator = new RemoteIPProtectionValidator(agentProxy, remoteIpProtectionRule, apiDefinition);
            return remoteIpValidator.checkProtection();
        }
        return true;
    }

    /**
     * Checks if the given IP is present in the specified Roaring64NavigableMap.
     *
     * @param ips       the Roaring64NavigableMap containing IP addresses
     * @param ipAsLong  the IP address as a long value to check for presence
     * @return true if the IP is present in the map, false otherwise
     */
    private boolean isPresentInFirewallIPs(Roaring64NavigableMap ips, long ipAsLong) {
        // A missing list counts as holding no address, so an absent blacklist or greylist never
        // matches.
        return ips != null ? ips.contains(ipAsLong) : false;
    }

    /**
     * Checks the referer URL of the given HTTP API definition to determine if it is malicious.
     *
     * @param apiDefinition the HTTP API definition containing the referer URL to check
     */
    private void checkReferer(HttpAPIDefinition apiDefinition) {
        // Referer checks run only while the agent has malicious referer monitoring switched on,
        // and only for referers that URLUtil accepts as valid.
        if (agentProxy.isMonitorMaliciousRefererEnable()) {
            String refererURL = apiDefinition.getReferer();

            if (URLUtil.isValid(refererURL)) {
                URLParser urlParser = new URLParser(refererURL);
                try {
                    // The casts expect the parser to yield a URL whose domain is a Domain; a
                    // failed cast or a failed parse lands in the catch below.
                    URL url = (URL) urlParser.parse();

                    // Checks whether URL maliciousness is true.
                    if (url.isMalicious()) {
                        // A malicious URL records one event and skips the domain check, so each
                        // request adds at most one referer event.
                        AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_REFERER_URL, apiDefinition);
                        WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
                    } else {
                        // Checks whether URL domain maliciousness is true.
                        Domain domain = (Domain) url.getDomain();
                        if (domain.isMalicious()) {
                            AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_REFERER_DOMAIN, apiDefinition);
                            WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
                        }
                    }
                } catch (Exception e) {
                    // Anything thrown inside the try is logged and dropped, so a referer that
                    // cannot be checked never blocks or interrupts the request.
                    LOGGER.log(Level.WARNING, "Unable to check Referer URL : {0} ,Error Message : {1}", new Object[]{refererURL, e.getMessage()});
                }
            }
        }
    }

    /**
     * Records the block as soon as the exception is created, so it should be called only on a real
     * rejection, and its result is meant to be thrown.
     */
    private AppProtectionException newAppProtectionException(APIValidationErrorCode apiValidationErrorCode) {

        this.tracker.blocked(apiValidationErrorCode.getAttack());
        return new AppProtectionException(apiValidationErrorCode);
    }

    /**
     * Returns null if this instance has not yet validated a request with path traversal protection
     * enabled.
     */
    public HttpAPIPathTraversalProtector getPathTraversalProtector() {
        return pathTraversalProtector;
    }
}
