/*
 * Downloads a URL's body and hands it back as an InputStream, checking CacheHelper first and
 * returning the cached stream when one exists. On a miss, request issues a GET through Apache
 * HttpClient and request2 does the same through HttpURLConnection. Both decode a gzip body and
 * copy it fully into a cache file from CacheHelper, or into memory when no file is given, before
 * the connection is released. saveUrlToFile and requestHtml build on request, and requestAsync
 * runs requestHtml on a background task. Errors are printed and reported as null or false rather
 * than thrown.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EventListener;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpHelper {

	protected static final String AcceptEncoding = "accept-encoding";
	protected static final String gzipHeader = "gzip, deflate";
	protected static final String gzipMode = "gzip";
	private static final String lineEnter = "\n";

	/**
	 * Returns true only when a stream was obtained and the copy and both closes finished without
	 * an exception; the stream may come from the cache rather than the network.
	 */
	public static boolean saveUrlToFile(Context context, String url, File file) {
		boolean result = false;
		// The old file is deleted before the request, so a failed download does not leave the
		// previous contents in place.
		if (file.exists()) {
			file.delete();
		}
		InputStream stream = request(context, url);
		try {
			if (stream != null) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						while (true) {
							// read returns -1 at end of stream, which ends the copy.
							int len = stream.read(buf);
							if (len > 0) {
								fos.write(buf, 0, len);
							} else {
								break;
							}
						}
					} finally {
						fos.close();
					}
				} finally {
					stream.close();
				}
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * These overloads default gzip to false and the progress listener to null.
	 */
	public static InputStream request(Context context, String url, OnDownloadProgress progress) {
		return request(context, url, false, progress);
	}

	public static InputStream request(Context context, String url) {
		return request(context, url, null);
	}

	public static InputStream request(Context context, String url, boolean gzip) {
		return request(context, url, gzip, null);
	}

	/**
	 * Returns null on a non-200 status, on any exception, or when the written cache file fails the
	 * length check. The body is fully copied before returning because the finally block shuts down
	 * the client's connections.
	 */
	public static InputStream request(Context context, String url, boolean gzip,
			OnDownloadProgress progress) {
		HttpClient httpclient = null;
		try {
			// A cache hit returns without any network access or progress callbacks.
			InputStream fileCache = CacheHelper.cache(context, url);
			if (fileCache != null) {
				return fileCache;
			}
			HttpParams httpParams = new BasicHttpParams();
			// 15 seconds to connect and 30 seconds between reads.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			httpclient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(url);
			if (gzip) {
				httpGet.addHeader(AcceptEncoding, gzipHeader);
			}
			HttpResponse response = httpclient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				// getContentLength is -1 when the server sends no length, and that value is passed
				// to OnStart unchanged.
				int length = (int) entity.getContentLength();
				if (progress != null) progress.OnStart(length);
				Header header = entity.getContentEncoding();
				InputStream stream;
				// Only a gzip Content-Encoding is decoded here; any other encoding passes through
				// as received.
				if (header != null && gzipMode.equalsIgnoreCase(header.getValue())) {
					stream = new GZIPInputStream(entity.getContent());
				} else {
					stream = entity.getContent();
				}
				// A null file means the body is buffered in memory instead of cached.
				File file = CacheHelper.requestFile(context, url);
				if (file != null) {
					int tagetlen = CacheHelper.wreteCache(context, file, stream, progress);
					if (progress != null) progress.OnOver();
					// A failed copy, or a known length that differs from the bytes written, means the
					// cache entry is removed and null is returned, so a short body is not served later.
					if (tagetlen < 0 || (length != -1 && length != tagetlen)) {
						CacheHelper.clearCache(context, url);
						fileCache = null;
					} else {
						fileCache = new FileInputStream(file);
					}
				} else {
					// The length only sizes the buffer's initial capacity, which then grows as
					// needed; an unknown (-1) or zero length starts at 128 bytes.
					if (length <= 0) length = 128;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
					byte[] b = new byte[128];
					while (true) {
						int tagetlen = stream.read(b);
						if (tagetlen > 0) {
							baos.write(b, 0, tagetlen);
						} else {
							break;
						}
					}
					stream.close();
					fileCache = new ByteArrayInputStream(baos.toByteArray());
				}
				return fileCache;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the return value has been built, so closing the connections does not
			// affect the returned file or byte-array stream.
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Same contract as request, but through HttpURLConnection. Here the read timeout is 15 seconds
	 * and the connect timeout 30 seconds.
	 */
	public static InputStream request2(Context context, String url, boolean gzip,
			OnDownloadProgress progress) {
		HttpURLConnection conn = null;
		try {
			InputStream fileCache = CacheHelper.cache(context, url);
			if (fileCache != null) {
				return fileCache;
			}
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			if (gzip) {
				conn.setRequestProperty(AcceptEncoding, gzipHeader);
			}
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(30000);
			// getResponseCode opens the connection and sends the request.
			if (conn.getResponseCode() == 200) {
				int length = conn.getContentLength();
				if (progress != null) progress.OnStart(length);
				String encoding = conn.getContentEncoding();
				InputStream stream;
				if (encoding != null && encoding.equalsIgnoreCase(gzipMode)) {
					stream = new GZIPInputStream(conn.getInputStream());
				} else {
					stream = conn.getInputStream();
				}
				File file = CacheHelper.requestFile(context, url);
				if (file != null) {
					int tagetlen = CacheHelper.wreteCache(context, file, stream, progress);
					conn.disconnect();
					if (progress != null) progress.OnOver();
					if (tagetlen < 0 || (length != -1 && length != tagetlen)) {
						CacheHelper.clearCache(context, url);
						fileCache = null;
					} else {
						fileCache = new FileInputStream(file);
					}
				} else {
					if (length <= 0) length = 128;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
					byte[] b = new byte[128];
					while (true) {
						int tagetlen = stream.read(b);
						if (tagetlen > 0) {
							baos.write(b, 0, tagetlen);
						} else {
							break;
						}
					}
					stream.close();
					conn.disconnect();
					fileCache = new ByteArrayInputStream(baos.toByteArray());
				}
				return fileCache;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return null;
	}

	/**
	 * Lines are read with the platform default charset and joined with "\n". CRLF line endings
	 * therefore become LF, and the result ends with a newline even when the body does not. Returns
	 * null when no stream is obtained or reading fails.
	 */
	public static String requestHtml(Context context, String aUrl, boolean gzip) {
		String html = null;
		try {
			InputStream stream = HttpHelper.request(context, aUrl, gzip);
			if (stream != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));
				StringBuilder sb = new StringBuilder();
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					sb.append(line);
					sb.append(lineEnter);
				}
				stream.close();
				html = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}

	/**
	 * Does nothing when the callback is null. The callback runs on the UI thread and gets null
	 * when the fetch failed. The url passed to execute is ignored, because doInBackground uses the
	 * captured one.
	 */
	public static void requestAsync(final Context context, final String url, final boolean gzip,
			final OnComplateRequest request) {
		if (request == null) return;
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... paramArrayOfParams) {
				return HttpHelper.requestHtml(context, url, gzip);
			}

			@Override
			protected void onPostExecute(String result) {
				request.onComplate(result);
				super.onPostExecute(result);
			}

		};
		task.execute(url);
	}

	public interface OnComplateRequest {
		void onComplate(String result);
	}

	/**
	 * OnStart receives the content length or -1. This class calls OnStart and OnOver itself and
	 * passes the listener on to CacheHelper.wreteCache.
	 */
	public interface OnDownloadProgress extends EventListener {
		void OnStart(int length);
		void OnLoading(int progress);
		void OnOver();
	}

}
