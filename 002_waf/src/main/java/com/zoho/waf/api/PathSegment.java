/*
 * Resolves a request path to one of several registered path templates that all have the same
 * number of segments, the index given at construction. Templates are stored in a trie of nested
 * maps keyed by literal segment, with any segment containing "${" grouped under one wildcard key;
 * the deepest maps hold the template strings as keys. Lookup walks the trie, preferring an exact
 * segment over the wildcard, and records the positions matched by the wildcard. A template is
 * accepted only if each such position passes that path parameter's value rule.
 */
package com.zoho.waf.api;

import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppAPIPathParam;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.containers.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathSegment {
	
	private static final String DELIMITER = "/";
	/**
	 * Trie key under which all parameter segments of all templates are grouped.
	 */
	private static final String ANY = "*Z*Z*";
	private static final Logger LOGGER = Logger.getLogger(PathSegment.class.getName());
	
	
	private int index;
	/**
	 * Template to (its split segments, its parameter definitions by name); validatePathParam reads
	 * it to find the parameter at each wildcard position. Created on the first add.
	 */
	private  Map<String, Tuple<List<String>, Map<String, WAFAppAPIPathParam>>>pathMap;
	/**
	 * Root of the segment trie; each level is one segment, and at depth index the map's keys are
	 * templates with null values.
	 */
	private Map<String, Map> pathSegementMap = new HashMap<>(4);
	
	public PathSegment(int index) {
		this.index = index;
	}
	
	/**
	 * Throws PATH_ALREADY_EXIST for a template already added. The given segment list must hold at
	 * least index entries, and only the first index of them are placed in the trie.
	 */
	public void add(String path, List<String> inputUrlPathSegements, Map<String, WAFAppAPIPathParam> pathParam) throws APIException {
		if(this.pathMap == null) {
			this.pathMap = new HashMap<>(4);
		}
		else if(this.pathMap.containsKey(path)) {
			LOGGER.log(Level.SEVERE, "Path \"{0}\" already exists", path);
			throw new APIException(APIErrorCode.PATH_ALREADY_EXIST);
		}
		this.pathMap.put(path, new Tuple<List<String>,  Map<String, WAFAppAPIPathParam>>(inputUrlPathSegements, pathParam));
		updateData(pathSegementMap, inputUrlPathSegements, 0, path);
	}

	/**
	 * Strips one leading slash, splits on "/", and throws PATH_SEGMENT_SIZE_MISMATCH unless the
	 * count equals index; returns null when no template matches. For example, with index 2,
	 * "/users/42" becomes [users, 42].
	 */
	public String get(String path) throws APIException {
		if(path.startsWith(DELIMITER)) {
			path = path.substring(1, path.length());
		}
		List<String> list = StringUtil.splitToList(DELIMITER, path);
		if(list.size() == this.index) {
			return getData(this.pathSegementMap, list, 0, new ArrayList<>());
		}
		LOGGER.log(Level.SEVERE, "Invalid segment selection, segmnt size doesnt match for thr path :{0}", path);
		throw new APIException(APIErrorCode.PATH_SEGMENT_SIZE_MISMATCH);
	}
	
	/**
	 * Depth-first descent. The wildcard branch is taken only when the segment has no exact key, so
	 * once a literal branch is entered its failure is the result. pathParamIndexes is shared
	 * through the recursion and collects each wildcard position.
	 */
	private String getData(Map<String, Map> map, List<String> list, int currentIndex, List<Integer> pathParamIndexes){
		if(currentIndex == this.index) {
			// at the leaf level the keys are the registered paths that differ only in parameter
			// segments; the first whose parameters accept the request is taken
			for(Map.Entry<String, Map> entry : map.entrySet()) {
				if(pathParamIndexes.isEmpty() || validatePathParam(entry.getKey(), pathParamIndexes, list)) {
					return entry.getKey();
				}
			}
			return null;
		}
		String path = null;
		String seg = list.get(currentIndex);
		Map<String, Map> mapRet = map.get(seg);
		if(mapRet != null) {
			currentIndex++;
			path = getData(mapRet, list, currentIndex, pathParamIndexes);
		}
		else if(map.containsKey(ANY)) {
			pathParamIndexes.add(currentIndex);
			path = getData(map.get(ANY), list, ++currentIndex, pathParamIndexes);
		}
		
		// On the way back up, the found template is checked again against every collected
		// parameter position; a mismatch turns the whole lookup into null.
		boolean applyMatchFailed = false;
		if(path != null && pathParamIndexes.size() > 0) {
			applyMatchFailed = !validatePathParam(path, pathParamIndexes, list);
			if(applyMatchFailed) {
				path = null;
			}
		}
		
		return path;
		
	}
	
	/**
	 * Checks each wildcard position against the template's parameter rule. A "${name}" segment
	 * uses the whole request segment as the value. A ":${name}" segment needs the request segment
	 * to start with ':' and validates the rest, so template ":${id}" with request ":7" checks "7"
	 * against id's rule. A validation or parse exception counts as a mismatch.
	 */
	private boolean validatePathParam(String path, List<Integer> pathParamIndexes, List<String> list) {
		Tuple<List<String>,  Map<String, WAFAppAPIPathParam>> pathSegmentInfo = this.pathMap.get(path);
		List<String> pathSegmentList = pathSegmentInfo.t1();
		Map<String, WAFAppAPIPathParam> pathParamMap = pathSegmentInfo.t2();
		
		for(Integer pathParamIndex : pathParamIndexes) {
			String pathParamName = pathSegmentList.get(pathParamIndex);
			String value = list.get(pathParamIndex);
			if(pathParamName.startsWith("${")) {
				pathParamName = pathParamName.substring(2, pathParamName.length()-1);
			}
			else if(pathParamName.startsWith(":${")) {
				pathParamName = pathParamName.substring(3, pathParamName.length()-1);
				if(!value.startsWith(":")) {
					return false;
				}
				value = value.substring(1);
			}
			// Each parameter name cut from the template must have an entry in pathParamMap.
			Rule pathParamValueRule = pathParamMap.get(pathParamName).getValueRule();
			try {
				ValidationResult result = Validator.validate(pathParamValueRule, value);
				if(!result.isMatched()) {
					return false;
				}
			} catch (ValidationException | ParseException e) {
				return false;
			}
		}
		
		
		return true;
	}

	/**
	 * Builds the trie path for one template, reusing existing nested maps or creating them, and at
	 * depth index records the template as a key of the deepest map.
	 */
	private void updateData(Map<String, Map> map, List<String> inputUrlPathSegement, int currentIndex, String path) {
		if(currentIndex == this.index) {
			map.put(path, null);
		}
		else if(currentIndex < this.index){
			String key = inputUrlPathSegement.get(currentIndex);
			// Any segment containing "${", ":${" forms included, goes under the wildcard key.
			// Templates that differ only in parameter names therefore share one branch and are
			// told apart at the deepest map.
			if(key.contains("${")) {
				key = ANY;
			}
			Map<String, Map> value;
			if(!map.containsKey(key)) {
				value = new HashMap<>();
				map.put(key, value);
			}
			else {
				value = map.get(key);
			}
			currentIndex++;
			updateData(value, inputUrlPathSegement, currentIndex, path);
		}
	}
	
	public int getSize() {
		return this.index;
	}
}
