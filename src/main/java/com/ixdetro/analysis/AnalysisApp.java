/*
 * Provides static storage for app analysis. Each initApp call replaces APP_DATA and mApps with new
 * empty containers before analysisApps runs, so earlier data is discarded. AppBean is a
 * serializable record of one app's name, package, version, status, and install and update times.
 */
package com.ixdetro.analysis;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnalysisApp {
	private static final String tag = "AnalysisApp";

	private static final String KEY_OLD_APKS = "key_old_apks";
	private static JSONObject APP_DATA;
	private static List<JSONObject> mApps;
	/**
	 * Assigned during class initialization, so the singleton exists as soon as the class is
	 * loaded.
	 */
	private static AnalysisApp mAnalysisApp = getInstance();
	private final static String savename = "temp.file";

	private static AnalysisApp getInstance() {
		if (mAnalysisApp == null)
			mAnalysisApp = new AnalysisApp();
		return mAnalysisApp;
	}

	private AnalysisApp() {

	}

	private static void initData() {
		APP_DATA = new JSONObject();
		mApps = new ArrayList<JSONObject>();
	}

	public static void initApp(final Context ctx) {
		initData();
		analysisApps(ctx);
	}

	private static void analysisApps(final Context ctx) {
	}

	static class AppBean implements Serializable {
		public String name;
		public String packageName;
		public int version;
		public String versionName;
		public String status;
		public String firstInstallTime;
		public String lastUpdateTime;
	}
}
