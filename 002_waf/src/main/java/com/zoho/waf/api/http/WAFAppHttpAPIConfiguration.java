/*
 * Indexes HTTP APIs on three levels: the path (or the source of the path regex), then the HTTP
 * method, then a table keyed by action-parameter name and value. It resolves an incoming request
 * definition to its registered API. Resolution tries the exact path first, then templated paths
 * grouped by segment count in pathSegmentMapping, then regex paths in patternMapping in insertion
 * order. Lookups for APIs without an action parameter use the key pair "__Z_WAF_ACTION_PARAM__".
 * When nothing matches, the request becomes a new registered API if the agent has API discovery
 * on; otherwise API_NOT_FOUND is thrown.
 */
package com.zoho.waf.api.http;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.PathSegment;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * All configuration related to a WAF App Web API is present in this Class- "WAFAppHttpAPIConfiguration"
 * <p>
 * Table with three fields mapping is used to store all WAF App examined Request Definition classes,
 * which is identified by three unique ids -rowkey,columnkey,value.
 * <p>
 * content of the first key field is action parameter name,
 * content of the second key field is action parameter value,
 * Example: apiMapping=  ActionParamName ActionParamVal UnknownRequest
 * saveRecord     save             WAFAgentRequest1
 * deleteRecord   delete           WAFAgentRequest2
 */

public class WAFAppHttpAPIConfiguration extends WAFAppAPIConfiguration{

    private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPIConfiguration.class.getName());

    /**
     * Construct to store all WAF App examined Request Definition classes.
     * <pre> LinkedHashMap<PathURL, Map<Method, Table<ActionParamName, ActionParamValue, WAFAppHttpAPI>>> </pre>
     */
    protected Map<String,Map<String, Table<String,String,WAFAppHttpAPI>>> apiMapping;

    /** <pre> LinkedHashMap<ApiPathUrl, ApiPattern></pre>
     *  Example- {
     *            "/api/{id}/file": "/api/([^/]+?)/file"
     *           }
     *
     *  */

    protected Map<String, Pattern> patternMapping = new LinkedHashMap<>();
    /**
     * <pre> LinkedHashMap<PathSegmentsCount, PathSegment> </pre>
     * Example- {
     *         3: {
     *                 "/app/{id}/file",
     *                 "/api/{accountid}/portal",
     *                 "/api/{key}/user"
     *           }
     *         }
     *
     */
    protected Map<Integer, PathSegment> pathSegmentMapping = new LinkedHashMap<>();

    /**
     * The agent proxy goes to the superclass; handleAPINotFound reads it back through
     * getWAFAgent().
     */
    public WAFAppHttpAPIConfiguration(WAFAgentProxy agentProxy) {
        super(agentProxy);
    }

    /**
     * Casts to the HTTP type, so passing any other WAFAppAPI fails with ClassCastException.
     */
    @Override
    public void addAPI(WAFAppAPI api) throws APIException {
        addAPI((WAFAppHttpAPI) api);
    }

    /**
     * Rejects a second API with the same path, method and action-parameter pair, logging the name
     * of the API that was registered first.
     */
    public void addAPI(WAFAppHttpAPI api) throws APIException {
    	super.addAPI(api);
        WAFAppHttpAPI existingAPI = getAPI(api);
        if (existingAPI != null) {
            LOGGER.log(Level.WARNING, "App API: {0} with path: {1} and method: {2} already Initialized by App API: {3} " +
                    "so Duplicate API Initialization is not allowed",
                    new Object[]{api.getName(), api.getPath(), api.getMethod(), existingAPI.getName()});
            throw new APIException(APIErrorCode.DUPLICATE_APP_API);
        }
        String configPath = api.getPath();
        // Pattern APIs are keyed by their regex source, so the same key appears in apiMapping and
        // patternMapping and getFromPattern can go from a match back to the API map.
        if (api.isPathPattern()) {
            configPath = api.getPathPattern().pattern();
        }
        String configMethod = api.getMethod();
        String actionParamName = api.getActionParamName();
        String actionParamValue = api.getActionParamValue();

        // apiMapping stays null until the first API is added, which is why the getAPI methods
        // check it for null.
        if (apiMapping == null) {
            apiMapping = new LinkedHashMap<>();
        }
        Map<String,Table<String, String, WAFAppHttpAPI>> pathMap = apiMapping.get(configPath);
        // The new path map is stored in apiMapping by add while still empty; the method table is
        // put into that same map object below, so it is visible through apiMapping. A regex is
        // recorded only when the API has no path-parameter map.
        if (pathMap == null) {
            pathMap = new HashMap<>();
            if(api.getPathParamMap() == null){
                add(configPath, api.getPathPattern(), pathMap);
            }
            else {
                add(configPath, api.getPathParamMap(), pathMap);
            }
        }
        Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(configMethod);
        if (methodMap == null) {
            methodMap = HashBasedTable.create();
            pathMap.put(configMethod, methodMap);
        }
        // HashBasedTable.put replaces any API already stored under the same name and value pair.
        methodMap.put(actionParamName, actionParamValue, api);

    }

    /**
     * Plain put that returns the path map previously stored under the key, or null.
     */
    public Map<String, Table<String,String,WAFAppHttpAPI>> add(String key, Map<String, Table<String,String,WAFAppHttpAPI>> value){
        return apiMapping.put(key, value);
    }

    /**
     * A null pattern skips patternMapping, so the path can only be matched exactly.
     */
    public Map<String, Table<String,String,WAFAppHttpAPI>> add(String key, Pattern pattern, Map<String, Table<String,String,WAFAppHttpAPI>> value){
        if(pattern != null) {
            patternMapping.put(key, pattern);
        }
        return add(key, value);
    }

    /**
     * Indexes a templated path by its segment count. For example "/api/{id}/file" loses one
     * leading slash, splits into api, {id} and file, and is added to the PathSegment for 3. A null
     * or empty parameter map only stores the path.
     */
    public Map<String, Table<String,String,WAFAppHttpAPI>> add(String key, Map<String, WAFAppAPIPathParam> pathParamMap, Map<String, Table<String,String,WAFAppHttpAPI>> value) throws APIException {
        if(pathParamMap != null && pathParamMap.size() > 0) {
            String normalisedKey = key;
            if(key.startsWith("/")) {
                normalisedKey = key.substring(1,key.length());
            }
            List<String> pathSegments = StringUtil.splitToList("/", normalisedKey);
            int segmentSize = pathSegments.size();
            if (!pathSegmentMapping.containsKey(segmentSize)) {
                pathSegmentMapping.put(segmentSize, new PathSegment(segmentSize));
            }
            PathSegment pathVsPathSegments = pathSegmentMapping.get(segmentSize);
            pathVsPathSegments.add(key, pathSegments, pathParamMap);
        }
        return add(key, value);
    }



    /**
     * Removes from the superclass first and then from the local index.
     */
    @Override
    public void removeAPI(WAFAppAPI api) {
    	super.removeAPI(api);
        removeAPI((WAFAppHttpAPI) api);
    }

    /**
     * Drops the action pair, then the method table once it is empty, then the path entry and its
     * regex once the path has no methods left.
     */
    public void removeAPI(WAFAppHttpAPI api) {
        String inputPath = api.getPath();
        String inputMethod = api.getMethod();
        String opParamName = api.getActionParamName();
        String opParamValue = api.getActionParamValue();

        Map<String,Table<String, String, WAFAppHttpAPI>> pathMap = apiMapping.get(inputPath);
        if (pathMap != null) {
            Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(inputMethod);
            if (methodMap != null) {
                methodMap.remove(opParamName, opParamValue);
                if(methodMap.isEmpty()){
                    pathMap.remove(inputMethod);
                }
            }
            if(pathMap.isEmpty()){
                apiMapping.remove(inputPath);
                patternMapping.remove(inputPath);
            }
        }
    }

    /**
     * Matches the exact path only, with no template or regex lookup. When exactly one of the
     * action name and value is null, it returns null.
     */
    public WAFAppHttpAPI getAPI(WAFAppHttpAPI api) {
        if (apiMapping == null) {
            return null;
        }
        String inputPath = api.getPath();
        String inputMethod = api.getMethod();
        String opParamName = api.getActionParamName();
        String opParamValue = api.getActionParamValue();

        Map<String,Table<String, String, WAFAppHttpAPI>> pathMap = apiMapping.get(inputPath);
        if (pathMap != null) {
            Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(inputMethod);
            if (methodMap != null && !methodMap.isEmpty()) {
                if (opParamName != null && opParamValue != null) {
                    return methodMap.get(opParamName, opParamValue);
                } else if (opParamName == null && opParamValue == null) {
                    return methodMap.get("__Z_WAF_ACTION_PARAM__", "__Z_WAF_ACTION_PARAM__");
                }
            }
        }
        return null;
    }

    /**
     * Returns null for keys that are not HttpAPIDefinition; the key must also be an
     * HttpRequestDefinition, or the cast fails.
     */
    @Override
    public WAFAppAPI getAPI(Object key) throws APIValidationException {

        try {
            if (!(key instanceof HttpAPIDefinition)) {
                return null;
            }
            HttpAPIDefinition apiDefinition = (HttpAPIDefinition) key;
            HttpRequestDefinition request = (HttpRequestDefinition) apiDefinition;
            String inputPath = request.getPath();
            String inputMethod = request.getMethod();
            String actionParam;
            String actionParamValue;

            if (apiMapping != null) {
                Map<String, Table<String,String,WAFAppHttpAPI>> pathMap = get(inputPath);
                if (pathMap != null) {
                    Table<String, String, WAFAppHttpAPI> methodMap = pathMap.get(inputMethod);
                    if (methodMap != null && !methodMap.isEmpty()) {
                        // Walks the action-parameter names in the table's iteration order. The
                        // first name that is either the marker or present in the request decides
                        // the result, and names the request does not carry are skipped.
                        Iterator iterator = methodMap.rowKeySet().iterator();
                        while (iterator.hasNext()) {
                            actionParam = (String) iterator.next();
                            if (actionParam.equals("__Z_WAF_ACTION_PARAM__")) {
                                // The marker row is read only in its marker column, so a null here
                                // means no API is registered under the marker pair.
                                WAFAppAPI api = methodMap.get("__Z_WAF_ACTION_PARAM__", "__Z_WAF_ACTION_PARAM__");
                                if (api != null) {
                                    return api;
                                } else {
                                    LOGGER.log(Level.SEVERE, "API protection rule is not found for the request uri : {0} & method : {1}", new Object[]{inputPath, inputMethod});
                                    return handleAPINotFound(apiDefinition);
                                }
                            } else {
                                actionParamValue = request.getParameter(actionParam);
                                if (actionParamValue != null) {
                                    WAFAppAPI api = methodMap.get(actionParam, actionParamValue);
                                    if (api != null) {
                                        // Records the action parameter on the definition once it
                                        // has been used to pick the API.
                                        apiDefinition.addValidatedParam(actionParam);
                                        return api;
                                    } else {
                                        LOGGER.log(Level.SEVERE, "API protection rule is not found for the request uri : {0}, method : {1}, action-param : {2}, action-param-value : {3}",
                                                new Object[]{inputPath, inputMethod, actionParam, actionParamValue});
                                        return handleAPINotFound(apiDefinition);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when no path, method or action parameter matched.
            LOGGER.log(Level.SEVERE, "API protection rule is not found for the request uri : {0} & method : {1}", new Object[]{inputPath, inputMethod});
            return handleAPINotFound(apiDefinition);
        } catch (APIException e) {
        	LOGGER.log(Level.SEVERE, "API discovery Failed");
            throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED);
        }
    }

    /**
     * Resolution order: exact key, then templated path, then regex. For "/api/42/file", a miss on
     * the exact key moves on to the PathSegment for 3 segments; if that returns a registered
     * template path, its API map is used.
     */
    public Map<String,Table<String, String, WAFAppHttpAPI>> get(String key) throws APIException {
        Map<String, Table<String, String, WAFAppHttpAPI>>  value = apiMapping.get(key);
        if(value == null) {
            value = getfromPathSegment(key);
            if(value == null) {
                value = getFromPattern(key);
            }
        }
        return value;
    }

    /**
     * Returns the first regex in insertion order that matches the whole key, since matches() is
     * used rather than find().
     */
    private Map<String, Table<String,String,WAFAppHttpAPI>> getFromPattern(String key) {
        for(Map.Entry<String, Pattern> entry : patternMapping.entrySet()){
            if(entry.getValue().matcher(key).matches()){
                return apiMapping.get(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Normalises and splits the key exactly as add does, so request paths and templates are
     * counted the same way.
     */
    private Map<String, Table<String,String,WAFAppHttpAPI>> getfromPathSegment(String key) throws APIException {
        String normalisedKey = key;
        if(key.startsWith("/")) {
            normalisedKey = key.substring(1,key.length());
        }
        List<String> inputPathSegments = StringUtil.splitToList("/", normalisedKey);
        int size = inputPathSegments.size();
        PathSegment pathVsPathSegments = pathSegmentMapping.get(size);
        if(pathVsPathSegments != null) {
            String path = pathVsPathSegments.get(key);
            if(path != null){
                return apiMapping.get(path);
            }
        }
        return null;
    }

    /**
     * With discovery on, builds an API from the request itself and registers it under the
     * request's path, so a later request with the same path, method and action parameter finds it
     * there.
     */
    private WAFAppAPI handleAPINotFound(HttpAPIDefinition apiDefinition) throws APIValidationException, APIException {
        if(getWAFAgent().isApiDiscoveryEnabled()) {
            WAFAppAPI appAPI = new WAFAppHttpAPI(apiDefinition);
            addAPI(appAPI);
            return appAPI;
        }
        throw new APIValidationException(APIValidationErrorCode.API_NOT_FOUND);
    }


}
