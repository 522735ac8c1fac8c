package com.zoho.waf.plugin.servlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * A legacy (V0) security xml file: its name and the hash of its content.
 */
public class SecurityXML {

	private static final Logger LOGGER = Logger.getLogger(SecurityXML.class.getName());

	private final String name;
	private final String hash;

	/**
	 * Hashes the content once, here. A file that cannot be read gets a null hash.
	 */
	public SecurityXML(String name, File file) {
		this.name = name;
		String fileHash = null;
		try {
			fileHash = DigestUtils.sha256Hex(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Security xml \"" + file + "\" could not be read", e);
		}
		this.hash = fileHash;
	}

	/**
	 * SHA-256 of the file content, in lower-case hexadecimal.
	 */
	public String getHash() {
		return hash;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("hash", hash);
		return json;
	}
}
