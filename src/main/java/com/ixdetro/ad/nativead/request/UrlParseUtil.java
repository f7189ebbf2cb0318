/*
 * Builds request query strings for the ad server. createDefaultParams collects device, app and
 * network values once and caches the map in a static field. parseURL URL-encodes a map through
 * encodeParameters and appends it to a base URL with ? or &. Every call to createDefaultParams
 * returns the same map object, so entries that callers add stay in it.
 */
package com.ixdetro.ad.nativead.request;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.ad.AdConfig;
import com.ixdetro.ad.util.CtxUtil;
import com.ixdetro.ad.util.DeviceUtil;
import com.ixdetro.ad.util.LogUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParseUtil {

	private static final String tag = "UrlParseUtil";

	public static String parseURL(String baseUrl, HashMap<String, String> params) {

		String paramStr = encodeParameters(params, "utf-8");

		paramStr = TextUtils.isEmpty(paramStr) ? "" : paramStr;

		if (TextUtils.isEmpty(baseUrl)) {
			return null;
		}

		if (baseUrl.contains("?")) {
			baseUrl = baseUrl + "&" + paramStr;
		} else {
			baseUrl = baseUrl + "?" + paramStr;
		}

		return baseUrl;
	}

	/**
	 * Filled on the first createDefaultParams call and returned from then on, so the Context
	 * passed to later calls is not used.
	 */
	private static HashMap<String, String> params;

	public static HashMap<String, String> createDefaultParams(Context context) {
		if (params != null) {
			return params;
		}
		// The field is assigned before it is filled. If a lookup throws part way, the partly
		// filled map is cached and returned on every later call.
		params = new HashMap<String, String>();
		try {
			String ua = System.getProperty("http.agent");

			params.put("os", DeviceUtil.getOS());
			params.put("osversion_name", DeviceUtil.getOSVersionName());
			params.put("osversion_code", DeviceUtil.getOSVersionCode() + "");
			params.put("appversion", CtxUtil.getVersionName(context));
			params.put("appversioncode", CtxUtil.getVersionCode(context) + "");
			params.put("androidid", DeviceUtil.getAndroidID(context));
			params.put("imei", DeviceUtil.getIMEI(context));
			params.put("mac", DeviceUtil.getMACAddress(context));
			params.put("apppackagename", context.getPackageName());
			params.put("imsi", DeviceUtil.getIMSI(context));
			params.put("ua", ua);
			params.put("network", DeviceUtil.getNetwork(context));
			params.put("screenwidth", DeviceUtil.getScreenWidth(context) + "");
			params.put("screenheight", DeviceUtil.getScreenHeight(context) + "");
			params.put("manufacturer", DeviceUtil.getManufacturer());
			params.put("brand", DeviceUtil.getBrand());
			params.put("model", DeviceUtil.getModel());
			params.put("language", DeviceUtil.getCurrentLanguage());
			params.put("wifissid", DeviceUtil.getWiFiSSID(context));
			params.put("channel", AdConfig.getChannel());

			params.put("apiver", "1");
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error ex) {
			ex.printStackTrace();
		}

		return params;
	}

	private static String encodeParameters(Map<String, String> params, String paramsEncoding) {
		if (params == null || params.isEmpty()) {
			return "";
		}

		StringBuilder encodedParams = new StringBuilder();
		try {
			// HashMap iteration order is unspecified, so the order of parameters in the URL can
			// vary.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
				encodedParams.append('=');

				String value = entry.getValue();
				// Null or empty values are sent as an empty value, e.g. "imei=". URLEncoder.encode
				// would throw on a null value.
				if (TextUtils.isEmpty(value)) {
					value = "";
				}

				encodedParams.append(URLEncoder.encode(value, paramsEncoding));
				encodedParams.append('&');

			}
			// Drops the final '&'. The map is non-empty here, so at least one is present:
			// {a=1,b=2} builds "a=1&b=2&", which becomes "a=1&b=2".
			encodedParams.delete(encodedParams.length() - 1, encodedParams.length());
			return encodedParams.toString();
		} catch (Exception ex) {
			LogUtil.e(tag, "Encoding not supported: " + paramsEncoding);
			ex.printStackTrace();
			return "";
		}
	}

}
