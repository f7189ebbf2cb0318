/*
 * Collects network diagnostics. It looks up the client's DNS resolver through a two-step HTTP
 * fetch, and it sends at most one analytics report per armed flag for image and service load
 * failures.
 */
package com.ixdetro.picasso.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.analysis.AnalysisDebug;
import com.ixdetro.util.NetUtil;

public class NetworkAnalysisUtil {

	/**
	 * Both flags start false, so the report methods send nothing until one is set true; each
	 * report then clears its flag.
	 */
	public static boolean IS_FIRST_CDN_EXCEPTION;
	public static boolean IS_FIRST_SERVICE_EXCEPTION;
	private static final String IP_DNS_URL = "http://ns.pb.cachecn.net/fast_tools/fetch_ldns_diag_client.php";
	private static final String IP_DNS_URL_PRE_TAG = "src=\"";
	private static final String IP_DNS_URL_END_TAG = "\"";

	private static final String CDN_URL = "img0.images.example";
	private static final String SERVICE_URL = "service.api.example";

	public static String getIpDns(Context context) {
		String host = "";
		try {
			String resultStr = NetUtil.requestData(context, IP_DNS_URL);
			String ipUrl = "";
			// The second URL is the text between the first src=" and the next quote: for <img
			// src="abc">, pre becomes 5+5=10, end is 13, and ipUrl is abc.
			int pre = resultStr.indexOf(IP_DNS_URL_PRE_TAG);
			if (pre != -1) {
				pre = pre + IP_DNS_URL_PRE_TAG.length();
				int end = resultStr.indexOf(IP_DNS_URL_END_TAG, pre);
				if (end != -1) {
					ipUrl = resultStr.substring(pre, end);
				}
			}
			if (!TextUtils.isEmpty(ipUrl)) {
				host = NetUtil.requestData(context, ipUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A response without the src tag, or any exception from either request or the parsing,
		// yields the empty string.
		return host;
	}

	public static boolean imageNetworkExcetion(Context context, String url, int error, String reason) {
		if (IS_FIRST_CDN_EXCEPTION) {
			IS_FIRST_CDN_EXCEPTION = false;
			AnalysisDebug.sendNetworkException(context, "image_load_e", url, error, reason);
			return true;
		}
		return false;
	}

	public static boolean serviceNetworkExcetion(Context context, String url, int error, String reason) {
		if (IS_FIRST_SERVICE_EXCEPTION) {
			IS_FIRST_SERVICE_EXCEPTION = false;
			AnalysisDebug.sendNetworkException(context, "service_load_e", url, error, reason);
			return true;
		}
		return false;
	}

}
