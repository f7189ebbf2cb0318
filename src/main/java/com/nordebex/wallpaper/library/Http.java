/*
 * Abstract HTTP backend that concrete clients extend with post and download methods. It also
 * builds a user-agent once at class load and offers a salted MD5 signature over sorted parameters.
 * HttpResult holds a download's state and its cache file.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.os.Build;

import com.nordebex.wallpaper.LoveApplication;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class Http {
	
	public static final String UserAgent;
	protected final static HashMap<String, HttpResult> queue = new HashMap<String, HttpResult>();
	protected final static String AcceptEncoding = "Accept-Encoding";
	protected final static String gzipHeader = "gzip";
	protected final static String gzipMode = "gzip";
	
	
	static {
        // The application context must exist when this class is first used. With app version 2.0,
        // pixels.x 1080, pixels.y 1920 and SDK 19, the value is
        // LoveWallpaperHD/1001/2.0/1080*1920/19.
        StringBuilder ua = new StringBuilder();
        Context context = LoveApplication.current();
        ua.append("LoveWallpaperHD");
        ua.append('/').append("1001").append('/').append(Common.getAppVersion(context));
        Size pixels =  Common.getPixels(context, true);
        ua.append('/').append(pixels.x).append('*').append(pixels.y);
        ua.append('/').append(Build.VERSION.SDK_INT);
        UserAgent = ua.toString();
    }
	
	/**
	 * Entries are joined as key=value with no separator, in ascending key order because a TreeMap
	 * iterates sorted; a fixed suffix is added before hashing. For example, {b=2, a=1} hashes
	 * a=1b=2 plus the suffix. Returns null when params is null.
	 */
	protected String sigParams(TreeMap<String, ? extends Object> params) {
		String sign = null;
		if(params != null) {
			StringBuilder param = new StringBuilder();   
		    for(Map.Entry<String, ? extends Object> entry : params.entrySet()) {   
		    	param.append(entry.getKey()).append("=").append(entry.getValue());
		    }
			param.append("SIGN_SALT_PLACEHOLDER");
			sign = Md5Utils.computeMD5(param.toString());
		}
		return sign;
	}
	
	public interface OnCompleteRequest {
		void onComplete(String url, String html);
	}
	
	public interface OnPostComplete {
		void onComplete(String result, Object... params);
	}
	
	public interface OnPostProgress extends EventListener {
		boolean transferred(long num);
		void start(long total);
	}
	
	public interface OnDownloadProgress extends EventListener {
		void onStart(long num, String url);
		boolean onLoading(long num);
		void onOver();
	}
	
	public abstract String post(String url, TreeMap<String, ?> tree, OnPostProgress listener) throws IOException;
	public abstract String post(String url, String content) throws IOException;
	public abstract HttpResult request(String url, boolean cache, boolean thread, OnDownloadProgress listener);
	
	public static class HttpResult {
		
		public final static int STATE_NONE = 0x1000;
		public final static int STATE_SUCCEEDED = 0x1001;
		public final static int STATE_CANCELED = 0x1002;
		public final static int STATE_FAILED = 0x1003;
		public final static int STATE_IO_FAILED = 0x1004;
		
		public int state = STATE_NONE;
		public File cache;
		public String location;
		
		public HttpResult(String url) {
			location = url;
		}
		
		/**
		 * Success needs both the succeeded state and a cache file that is not empty.
		 */
		public boolean succeeded() {
			return STATE_SUCCEEDED == state && cache != null && cache.length() > 0;
		}
	}
}
