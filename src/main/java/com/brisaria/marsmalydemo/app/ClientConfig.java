/*
 * Parses the page's configuration JSON and copies the four recognized keys into AppConfig. It then
 * overwrites those keys in the returned object with the values now in force, so the page gets back
 * its own keys plus the effective settings.
 */
package com.brisaria.marsmalydemo.app;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The page's client configuration: its keys that name AppConfig settings are applied. */
public class ClientConfig {

	public static JSONObject parse(String configText) throws JSONException {
		JSONObject config = new JSONObject(configText);
		if (config.has("dirName")) {
			// isNull is checked first so that a JSON null clears dirName instead of being read as
			// text.
			AppConfig.dirName = config.isNull("dirName") ? null : config.getString("dirName");
		}
		if (config.has("senderId")) {
			AppConfig.senderId = config.getString("senderId");
		}
		if (config.has("gpsCheckDisabled")) {
			// getBoolean accepts true, false and the strings "true" and "false"; any other value
			// throws, after the earlier keys have already been applied.
			AppConfig.gpsCheckDisabled = config.getBoolean("gpsCheckDisabled");
		}
		if (config.has("serverUrl")) {
			AppConfig.serverUrl = config.getString("serverUrl");
		}
		// Copying defaults() back means a key missing from the input still appears with its
		// current value; for example, input {} returns all four keys.
		JSONObject inForce = defaults();
		for (Iterator<String> keys = inForce.keys(); keys.hasNext();) {
			String key = keys.next();
			config.put(key, inForce.get(key));
		}
		return config;
	}

	/** The configuration now in force. */
	public static JSONObject defaults() throws JSONException {
		JSONObject config = new JSONObject();
		config.put("dirName", AppConfig.dirName == null ? JSONObject.NULL : AppConfig.dirName);
		config.put("senderId", AppConfig.senderId);
		config.put("gpsCheckDisabled", AppConfig.gpsCheckDisabled);
		config.put("serverUrl", AppConfig.serverUrl);
		return config;
	}
}
