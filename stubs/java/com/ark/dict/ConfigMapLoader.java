// Stand-in for the remote-config SDK's ConfigMapLoader: no remote config is fetched, so the map stays empty.
package com.ark.dict;

import java.util.HashMap;
import java.util.Map;

public class ConfigMapLoader {
	private static final ConfigMapLoader instance = new ConfigMapLoader();
	private final Map<String, String> responseMap = new HashMap<String, String>();

	public static ConfigMapLoader getInstance() {
		return instance;
	}

	public Map<String, String> getResponseMap() {
		return responseMap;
	}
}
