package com.zoho.waf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.yaml.snakeyaml.Yaml;

public class YamlUtil {
	
    /**
     * A missing file gives null rather than an exception. The opened stream is closed once the
     * document is read.
     */
    public static Map<String, Object> parseYamlDoc(String path) throws FileNotFoundException, JSONException {
        File file = new File(path);
        if(! file.exists()) {
            return null;
        }
        InputStream inputStream = new FileInputStream(file);
        try {
            return parseYamlDoc(inputStream);
        } finally {
            WAFCommonUtil.safeClose(inputStream);
        }
    }
	
	public static Map<String, Object> parseYamlDoc(InputStream inputStream) {
		Yaml yaml = new Yaml();
		return yaml.load(inputStream);
	}
	
    /**
     * Every document is read before the opened stream is closed, so the result does not hold the file.
     */
    public static Iterable<Object> parseYamlDocs(String path) throws FileNotFoundException, JSONException {
        File file = new File(path);
        if(! file.exists()) {
            return null;
        }
        InputStream inputStream = new FileInputStream(file);
        try {
            List<Object> docs = new ArrayList<>();
            parseYamlDocs(inputStream).forEach(docs::add);
            return docs;
        } finally {
            WAFCommonUtil.safeClose(inputStream);
        }
    }

	
	/**
	 * loadAll parses lazily, so the stream must stay open until iteration has finished.
	 */
	public static Iterable<Object> parseYamlDocs(InputStream inputStream) {
		Yaml yaml = new Yaml();
		return yaml.loadAll(inputStream) ;
	}
	
}
