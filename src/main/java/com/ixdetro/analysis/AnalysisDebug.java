/*
 * Collects debug events in a static list and uploads them. Each event is stored as a JSON record
 * stamped with the current visit ID and time. When offline, sendEvent saves the pending list to
 * preferences. Otherwise it folds the list into DEBUG_DATA, which initDebug fills with general
 * metadata, and sends it as one key parameter. sendNetworkException skips the list and posts a
 * single network-failure report from a background thread.
 */
package com.ixdetro.analysis;

import android.content.Context;

import com.ixdetro.picasso.util.NetworkAnalysisUtil;
import com.ixdetro.util.CtxUtil;
import com.ixdetro.util.DeviceUtil;
import com.ixdetro.util.LogUtil;
import com.ixdetro.util.NetUtil;
import com.ixdetro.util.VerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisDebug {
	private static final String tag = "AnalysisDebug";

	private static final String KEY_OLD_DEBUGS = "key_old_debugs";
	private static JSONObject DEBUG_DATA;
	private static List<JSONObject> mDebugs;
	/**
	 * Runs the constructor during class initialization. DEBUG_DATA and mDebugs are declared above
	 * without initializers, so the objects the constructor assigns are not overwritten afterwards.
	 */
	private static AnalysisDebug mAnalysisDebug = getInstance();
	private final static String SERVICE_URL = "service.gallery-app.example";
	private final static String CDN_URL = "img0.cdn-host.example";

	private static AnalysisDebug getInstance() {
		if (mAnalysisDebug == null)
			mAnalysisDebug = new AnalysisDebug();
		return mAnalysisDebug;
	}

	private AnalysisDebug() {
		DEBUG_DATA = new JSONObject();
		mDebugs = new ArrayList<JSONObject>();
	}

	public static void initDebug(Context ctx) {
		try {
			// Writes general metadata into DEBUG_DATA; clearPageData later removes only events and
			// ctm, so this metadata stays in every upload.
			AnalysisGeneral.metaGeneralAnalysisJSONObject(ctx, DEBUG_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addDebug(String event, String... urls) {
		JSONObject obj = getJSONObject(event, urls);
		mDebugs.add(obj);

		LogUtil.i(tag, "mDebugs size = " + mDebugs.size());
	}

	/**
	 * The caller's object is changed in place and then stored, and it is still added if one of the
	 * puts fails.
	 */
	public static void addDebug(String event, JSONObject obj) {
		if (obj == null) {
			return;
		}
		try {
			obj.put("visit", AnalysisVisit.getVisitID());
			obj.put("ctm", System.currentTimeMillis());
			obj.put("event", event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDebugs.add(obj);

		LogUtil.i(tag, "mDebugs size = " + mDebugs.size());
	}

	public static void sendNetworkException(final Context context,
			final String event, final String url, final int statusCode,
			final String erroMsg) {
		// Ping and DNS lookups can block, so the report is built and posted on a new thread and
		// this method returns at once.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String nwtype = NetUtil.getNetworkType(context);
					String channel = CtxUtil.getUmengChannel(context);
					String appversion = CtxUtil.getVersionName(context);
					boolean insdcard = DeviceUtil.isAppInstallSdcard(context);
					String brand = DeviceUtil.getBrand();
					String model = DeviceUtil.getModel();
					String sysversion = VerUtil.sdkVerName();
					float unit = 1024 * 1024;
					// Bytes are converted to whole megabytes: 52428800 bytes divided by 1048576
					// gives 50, which is sent as "50MB".
					int space = (int) (DeviceUtil.getAvailableSpace() / unit);
					String localdns = NetworkAnalysisUtil.getIpDns(context);
					String ping = "";
					String domain = "";
					String domainip = "";
					// Only the service_load_e event probes the service host; every other event
					// probes the CDN host.
					if ("service_load_e".equals(event)) {
						domain = SERVICE_URL;
					} else {
						domain = CDN_URL;
					}

					// One ping is sent. The resolved addresses are sent as the list's string form,
					// or as an empty string when the lookup returns null.
					ping = DeviceUtil.ping(domain, 1);
					List<String> ips = DeviceUtil.getDomainAddresss(domain);
					if (ips != null) {
						domainip = ips.toString();
					}

					JSONObject json = new JSONObject();
					json.put("channel", channel);
					json.put("version", appversion == null ? ""
							: appversion);
					json.put("ctm", System.currentTimeMillis());

					JSONObject ev = new JSONObject();
					ev.put("url", url);
					ev.put("netType", nwtype);
					ev.put("channel", channel);
					ev.put("appVer", appversion == null ? "" : appversion);
					ev.put("brand", brand);
					ev.put("model", model);
					ev.put("insdcard", insdcard ? "yes" : "no");
					ev.put("sysVer", sysversion);
					ev.put("space", space + "MB");
					ev.put("ldns", localdns);
					ev.put("sc", statusCode);
					ev.put("em", erroMsg);
					ev.put("ping", ping);
					ev.put("dips", domainip == null ? "" : domainip);
					ev.put("visit", AnalysisVisit.getVisitID());
					ev.put("ctm", System.currentTimeMillis());
					ev.put("event", event);
					List<JSONObject> ejsons = new ArrayList<JSONObject>();
					ejsons.add(ev);
					// The outer object holds channel, version and time, and this one report is the
					// only element of its events array.
					json.put("events", new JSONArray(ejsons));

					Map<String, String> urlParams = new HashMap<String, String>();
					urlParams.put("key", json.toString());

					AnalysisUtil.requestPostData(context,
							AnalysisGeneral.getDebugServiceURL(), urlParams);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * The URLs are stored as a JSON array in argument order; with no URLs the array is empty.
	 */
	private static JSONObject getJSONObject(final String event,
			final String... sql) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("visit", AnalysisVisit.getVisitID());
			obj.put("ctm", System.currentTimeMillis());
			obj.put("url", new JSONArray(Arrays.asList(sql)));
			obj.put("event", event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static void clearPageData() {
		mDebugs.clear();
		DEBUG_DATA.remove("events");
		DEBUG_DATA.remove("ctm");
	}

	public static void sendEvent(final Context context) {
		// When offline, pending events are written to preferences under KEY_OLD_DEBUGS and the
		// in-memory list is emptied.
		if (!AnalysisUtil.hasNetwork(context)) {
			AnalysisGeneral.putJSONArrayToPref(context, KEY_OLD_DEBUGS,
					new JSONArray(mDebugs));
			mDebugs.clear();
			return;
		}
		// When metaJson returns false, the pending events are dropped and nothing is sent.
		if (!AnalysisGeneral.metaJson(context, DEBUG_DATA, "events",
									  KEY_OLD_DEBUGS, mDebugs)) {
			mDebugs.clear();
			return;
		}

		Map<String, String> urlParams = new HashMap<String, String>();
		// The JSON is turned into a string before clearPageData removes events and ctm, so the
		// request keeps the full payload.
		urlParams.put("key", DEBUG_DATA.toString());
		LogUtil.i(tag, "debug json = " + DEBUG_DATA.toString());
		clearPageData();
		LogUtil.i(tag, "urlParams= " + urlParams);
		sendRequest(context, urlParams);

	}

	private static void sendRequest(final Context ctx,
			final Map<String, String> urlParams) {
	}
}
