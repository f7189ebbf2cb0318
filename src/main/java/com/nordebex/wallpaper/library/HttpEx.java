/*
 * Static front end for HTTP requests and posts that lazily creates one shared backend and offers
 * both direct and background variants. The direct methods build a backend on first use and keep it
 * in _http only once it has worked; later calls reuse it. The background variants run the direct
 * call off the calling thread and pass the result to a listener.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Http.HttpResult;
import com.nordebex.wallpaper.library.Http.OnCompleteRequest;
import com.nordebex.wallpaper.library.Http.OnDownloadProgress;
import com.nordebex.wallpaper.library.Http.OnPostComplete;
import com.nordebex.wallpaper.library.Http.OnPostProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

public abstract class HttpEx {
	/**
	 * Shared by every call; stays null until a request succeeds or a post returns without
	 * throwing.
	 */
	public static Http _http = null;

	public static void requestAsync(final Context context, final String url, final boolean cache, final OnCompleteRequest listener) {
		if(url != null && url.length() != 0) {
			new AsyncTaskForHttpUrl<String, Void, HttpResult>() {
				@Override
				protected HttpResult doInBackground(String... args) {
					// Always asks for gzip; the cache flag only decides whether the downloaded
					// file is kept.
					return HttpEx.request(url, true);
				}
				
				@Override
				protected void onPostExecute(HttpResult result) {
					String html = null;
					if(result.succeeded()) {
						html = Common.readFileToString(result.cache);
						if(!cache) {
							result.cache.delete();
						}
					} else if(result.state == Http.HttpResult.STATE_IO_FAILED) {
						// Only an IO failure shows a message; any other failure just passes null
						// html to the listener.
						Common.showMessage(context, R.string.error_io);
					}
					if(listener != null) {
						// Errors thrown by the listener are swallowed so they cannot break the
						// task.
						try {
							listener.onComplete(url, html);
						}catch (Throwable e) {
						}
					}
					super.onPostExecute(result);
				}
			}.execute(url);
		}
	}
	
	public static String requestHtml(String aUrl) {
		String html = null;
		try {
			HttpResult result = request(aUrl, true);
			// The cache file is deleted after reading, so the returned string is the only copy
			// left.
			if(result.state == Http.HttpResult.STATE_SUCCEEDED) {
				html = Common.readFileToString(result.cache);
			}
			result.cache.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}
	
	/**
	 * These overloads default gzip and thread to false and the listener to null.
	 */
	public static HttpResult request(String url) {
		return request(url, null);
	}
	
	public static HttpResult request(String url, boolean gzip) {
		return request(url, gzip, null);
	}
	
	public static HttpResult request(String url, Http.OnDownloadProgress listener) {
		return request(url, false, listener);
	}
	
	public static HttpResult request(String url, boolean gzip, OnDownloadProgress listener) {
		return request(url, gzip, false, listener);
	}
	
	public static HttpResult request(String url, boolean gzip, boolean thread, OnDownloadProgress listener) {
		HttpResult result;
		// A new backend is kept only after a successful request. A failed first result is returned
		// as is, without a retry; a backend that throws gives a failed result.
		if(_http == null) {
			try {
				Http tempHttp = new HttpExWithHttpClient();
				result = tempHttp.request(url, gzip, thread, listener);
				if(result.succeeded()) {
					_http = tempHttp;
				}
				return result;
			}catch (Exception | Error e) {
				e.printStackTrace();
				result = new HttpResult(url);
				result.state = HttpResult.STATE_FAILED;
				return result;
			}
		}
		// Once a backend exists, its result is returned with no exception handling here.
		result = _http.request(url, gzip, thread, listener);
		return result;
	}
	
	public static boolean saveUrlToFile(String aUrl, File aFile) {
		boolean saved = false;
		// Deleting first means a failed download leaves no old file behind.
		if(aFile.exists()) {
			aFile.delete();
		}
		HttpResult result = request(aUrl);
		if(result.state == HttpResult.STATE_SUCCEEDED) {
			FileOutputStream output = null;
			FileInputStream input = null;
			try {
				output = new FileOutputStream(aFile);
				byte[] memory = new byte[8192];
				input = new FileInputStream(result.cache);
				int len = -1;
				// Copies the cached download in 8 KB chunks. The streams are closed again in
				// finally, which also covers an exception partway through the copy.
				while((len = input.read(memory)) > 0) {
					output.write(memory, 0, len);
				}
				input.close();
				output.close();
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
				if(output != null) {
					try {
						output.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return saved;
	}
	
	public static String post(String url, TreeMap<String, ?> tree) {
		return post(url, tree, null);
	}
	
	/**
	 * Returns null on failure. On first use, only IOException and Error are caught; once a backend
	 * exists, every Exception is swallowed.
	 */
	public static String post(String url, TreeMap<String, ?> tree, OnPostProgress listener) {
		Http tempHttp;
		String result = null;
		if(_http == null) {
			tempHttp = new HttpExWithHttpClient();
			try {
				result = tempHttp.post(url, tree, listener);
				_http = tempHttp;
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Error e) {
				e.printStackTrace();
			}
		} else {
			try {
				result = _http.post(url, tree, listener);
			}catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * objects are handed back to the listener unchanged, so the caller can tell which post
	 * finished.
	 */
	public static void postAsync(final String url, final TreeMap<String, ?> params, final OnPostComplete listener, final Object... objects) {
		new AsyncTaskForHttpUrl<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				return HttpEx.post(url, params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(listener != null) {
					listener.onComplete(result, objects);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Posts a single string instead of a parameter map, with the same backend handling as the map
	 * form.
	 */
	public static String post(String url, String content) {
		Http tempHttp;
		String result = null;
		if(_http == null) {
			tempHttp = new HttpExWithHttpClient();
			try {
				result = tempHttp.post(url, content);
				_http = tempHttp;
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Error e) {
				e.printStackTrace();
			}
		} else {
			try {
				result = _http.post(url, content);
			}catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * String-body counterpart of the map postAsync above.
	 */
	public static void postAsync(final String url, final String params, final OnPostComplete listener, final Object... objects) {
		new AsyncTaskForHttpUrl<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				return HttpEx.post(url, params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(listener != null) {
					listener.onComplete(result, objects);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

}
