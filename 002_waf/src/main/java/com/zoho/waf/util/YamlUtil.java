package com.zoho.waf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.yaml.snakeyaml.Yaml;

public class YamlUtil {
	
    /**
     * A missing file gives null rather than an exception. The opened stream is not closed by this
     * method.
     */
    public static Map<String, Object> parseYamlDoc(String path) throws FileNotFoundException, JSONException {
        File file = new File(path);
        if(! file.exists()) {
            return null;
        }
        return parseYamlDoc(new FileInputStream(file));
    }
	
	public static Map<String, Object> parseYamlDoc(InputStream inputStream) {
		Yaml yaml = new Yaml();
		return yaml.load(inputStream);
	}
	
    public static Iterable<Object> parseYamlDocs(String path) throws FileNotFoundException, JSONException {
        File file = new File(path);
        if(! file.exists()) {
            return null;
        }
        return parseYamlDocs(new FileInputStream(file));
    }

	
	/**
	 * loadAll parses lazily, so the stream must stay open until iteration has finished.
	 */
	public static Iterable<Object> parseYamlDocs(InputStream inputStream) {
		Yaml yaml = new Yaml();
		return yaml.loadAll(inputStream) ;
	}
	
}
