/*
 * Downloads URLs into cache files and sends form or multipart POST requests through one shared
 * Apache HttpClient. The request method lets only one thread download a given URL: it registers an
 * HttpResult in the inherited queue map, and later callers for the same URL wait on that result
 * instead. Downloads go into a partial ".lv" file beside the cache file and resume with a Range
 * header. writeCache copies the bytes and reports progress, and the partial file is renamed to the
 * cache file once the byte count checks out. Both post methods and request use the lazily built
 * client from getHttpClient, which is pooled and thread-safe.
 */
package com.nordebex.wallpaper.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;

@SuppressWarnings({"unused"})
public class HttpExWithHttpClient extends Http {
	// Appends the stream to file and counts from the file's existing length, so the total includes
	// bytes from an earlier partial download. Returns -1 when the progress callback asks to stop.
	// If an exception occurs mid-copy, it is printed and -2 is returned.
	public long writeCache(HttpGet get, File file, InputStream stream, OnDownloadProgress progress) {
		long length = file.length();
		boolean cancel = false;
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(file, true);
			
			int len;
			byte[] buf = new byte[4 * 1024];
			
			// read returns -1 at end of stream, so the loop stops there; a zero-length read would
			// also end it.
			while ((len = stream.read(buf, 0, buf.length)) > 0) {
				fos.write(buf, 0, len);
				length+= len;
		        
		        // The callback sees the running total, including resumed bytes, and returns true
		        // to stop the download.
		        if (progress != null && progress.onLoading(length)) {
		        	cancel = true;
		        	// Aborting the request drops the connection, so the rest of the body is not
		        	// read.
		        	get.abort();
		        	break;
		        }
			}
			
			fos.close();
			
			if (cancel) {
				length = -1;
			}
			
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (!cancel) {
				length = -2;
			}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		
		return length;
	}
	
	@Override
	public HttpResult request(String url, boolean gzip, boolean loading, OnDownloadProgress progress) {
		
		HttpResult result = null;

		boolean waiting;
		// Lookup and insert happen under one lock, so exactly one caller per URL becomes the
		// downloader and every other caller gets the same HttpResult object.
		synchronized (queue) {
			result = queue.get(url);
			waiting = result != null;
			if (!waiting) {
				result = new HttpResult(url);
				queue.put(url, result);
			}
		}

		if (waiting) {
			try {
				synchronized (result) {
					// The wait is bounded at 15 seconds; a notify from the downloader ends it
					// early, and the shared result is returned either way.
					result.wait(15000L);
				}
				// still running after the wait: mark as failed
				if (result.state == 4096) {
					result.state = 4099;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Only the caller that registered the URL reaches this branch, and it must both remove
			// the queue entry and notify waiters below.
			HttpGet httpGet = new HttpGet();

			try {
				File fileCache = CacheEx.requestFile(url);
				
				// A non-empty cache file is served without any network access; an empty one counts
				// as absent.
				if (fileCache.length() > 0) {
					result.state = 4097;
					result.cache = fileCache;
				} else {
					long range = 0;
					
					// The same cache path is fetched again as the rename target, and any empty
					// file there is deleted so the rename can succeed.
					File temp = CacheEx.requestFile(url);

					File file = null;
					
					if (temp != null) {
						if (temp.exists()) {
							temp.delete();
						}
						
						file = new File(temp + ".lv");
						
						// When loading is false, an existing partial file is discarded and the
						// download starts from byte zero.
						if (file.exists() && !loading) {
							file.delete();
						}
					}
					
					if (file != null) {
						// The partial file's size is the resume offset; a missing file has length
						// 0, so no Range header is sent.
						range = file.length();
					}


					httpGet.setURI(URI.create(url));

					DefaultHttpClient httpClient = getHttpClient();

					if (gzip) {
						httpGet.addHeader("Accept-Encoding","gzip");
					}

					if (range > 0) {
	        			// For example, a 1000-byte partial file produces "bytes=1000-".
	        			httpGet.addHeader("RANGE", "bytes=" + range + "-");
	        		}
					
					httpGet.setHeader("User-Agent", UserAgent);
					// The cookie store is set on the shared client, so it applies to every request
					// that client makes afterwards.
					httpClient.setCookieStore(LoveCookie.cookieStore());

					BasicHttpContext localContext = new BasicHttpContext();

					// The local context records the host and request actually executed, which
					// after redirects may differ from the URL asked for.
					HttpResponse response = httpClient.execute(httpGet, localContext);

					int statusCode = response.getStatusLine().getStatusCode();

					if (statusCode == 200 || statusCode == 206) {

						// Relative request URIs are joined to the final target host to form the
						// absolute location passed to onStart.
						HttpHost currentHost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
						HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);

						String location = null;

						if (currentReq.getURI().isAbsolute()) {
							location = currentReq.getURI().toString();
						} else {
							location = currentHost.toURI() + currentReq.getURI();
						}

						if (location != null) {
							result.location = location;
						}

						HttpEntity entity = response.getEntity();

						// A 200 reply carries the whole body, so an earlier partial file is discarded.
						if (statusCode == 200 && range > 0) {
							file.delete();
							range = 0;
						}

						// The expected total counts resumed bytes: a 206 reply with Content-Length
						// 500 after a 1000-byte partial gives 1500.
						long length = entity.getContentLength() + range;
						
						if (progress != null) {
							progress.onStart(length, result.location);
						}
						
						InputStream stream;

						boolean is_gzip = false;
						
						Header header = entity.getContentEncoding();
	            		  
						// A gzip body is decoded while streaming, so the bytes written to the file
						// are the decompressed ones.
						if (header!=null && "gzip".equalsIgnoreCase(header.getValue())) {
							stream = new GZIPInputStream(entity.getContent());
	            			  
							is_gzip = true;
						} else {
							stream = entity.getContent();
						}

						if (file != null) {
							// Continuing the 1000+500 example, writeCache starts from 1000 and
							// returns 1500 on success, which matches the expected length and
							// triggers the rename.
							long target_len = writeCache(httpGet, file, stream, progress);
							
							if (progress != null) {
								progress.onOver();
							}
							
							// Unless the copy was cancelled or failed, the partial file becomes the
							// cache file when the written total matches the expected total, when the
							// length was unknown, or when the body was gzip-decoded, since the
							// decoded size need not match Content-Length.
							if (target_len >= 0 && (length == -1 || length == target_len || is_gzip)) {
								file.renameTo(temp);
								
								result.state = 4097;
								result.cache = temp;
							} else {
								// a length of -1 means the download was cancelled
								if (target_len == -1) {
									result.state = 4098;
								} else {
									result.state = 4099;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			} finally {
				// Aborting in finally releases the pooled connection on every path, including
				// early exits and exceptions.
				httpGet.abort();
			}

			// The entry is removed before notifying, so a later call for this URL starts a new
			// check instead of waiting on a finished result.
			synchronized (queue) {
				queue.remove(url);
			}

			synchronized (result) {
				// Waiters wake up here. On non-2xx statuses or caught exceptions, result.state is
				// left as it was before this branch.
				result.notifyAll();
			}
		}

		return result;
	}
	
	@Override
	public String post(String url, TreeMap<String, ?> tree, final OnPostProgress listener) throws IOException {
		String body = "";
		
		// Signing and cookies are only applied when Common.IsSameHost accepts the URL.
		boolean verify = Common.IsSameHost(url);
		
		boolean from_data = false;
		
		// A single File value anywhere in the map switches the whole request to multipart.
		Iterator<? extends Map.Entry<String, ?>> it = tree.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, ?> entry = it.next();
			
			if (entry.getValue() instanceof File) {
				from_data = true;
				break;
			}
		}
		
		if (from_data) {
			// The entity reports bytes sent as it is written, and these are forwarded to the
			// listener when one is given.
			ProgressMultiPartEntity reqEntity = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {
	            @Override
	            public void transferred(long num) {
	                if (listener != null) {
						listener.transferred(num);
					}
	            }
	        });
			
			HttpPost httpRequest = new HttpPost(url);
			
			if (verify) {
				// The "sig" part is added before the tree entries, which follow in the TreeMap's
				// key order.
				String sig = sigParams(tree);
				
				if (Common.stringHasContent(sig)) {
					try {
						reqEntity.addPart("sig", new StringBody(sig));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			
			it = tree.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String, ?> entry = it.next();
				
				try {
					Object obj = entry.getValue();

					if (obj instanceof File) {
						reqEntity.addPart(entry.getKey(), new FileBody((File) obj));
					} else if (obj instanceof String) {
						reqEntity.addPart(entry.getKey(), new StringBody((String) obj, Charset.forName("UTF-8")));
					} else {
						// Non-String values are sent as their toString(). A null value throws a
						// NullPointerException, which this catch does not handle, so it escapes
						// the method.
						reqEntity.addPart(entry.getKey(), new StringBody(obj.toString(), Charset.forName("UTF-8")));
					}

				
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if (listener != null) {
				// The total multipart length is reported before execute, so start is called before
				// any transferred callback.
				listener.start(reqEntity.getContentLength());
			}
			
			httpRequest.setHeader("User-Agent", UserAgent);
			httpRequest.setEntity(reqEntity);
			
			DefaultHttpClient httpClient = getHttpClient();
			
			if (verify && LoveCookie.cookieStore() != null) {
				httpClient.setCookieStore(LoveCookie.cookieStore());
			}
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			
			// The response body is returned as a string whatever the HTTP status.
			body = EntityUtils.toString(resEntity);
		} else {
			// The form path builds name/value pairs, with "sig" first, and URL-encodes them as
			// UTF-8.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			if (verify) {
				String sig = sigParams(tree);
				
				if (Common.stringHasContent(sig)) {
					try {
						params.add(new BasicNameValuePair("sig", sig));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			it = tree.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String, ?> entry = it.next();
				
				try {
					Object obj = entry.getValue();

					if (obj instanceof String) {
						params.add(new BasicNameValuePair(entry.getKey(), (String) obj));
					} else {
						// Here a null value's NullPointerException is caught and printed, and that
						// entry is left out.
						params.add(new BasicNameValuePair(entry.getKey(), obj.toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The encoded form is sent through the string overload, which applies the same host
			// check again for cookies.
			body = post(url, URLEncodedUtils.format(params, "UTF-8"));
		}
		
		return body;
	}
	
	@Override
	public String post(String url, String data) throws IOException {
		String body = "";
		
		boolean verify = Common.IsSameHost(url);
		
		HttpPost httpRequest = new HttpPost(url);
		
		httpRequest.setHeader("User-Agent", UserAgent);
		
		// Null or empty data sends a POST with no entity at all.
		if (Common.stringHasContent(data)) {
			StringEntity reqEntity = new StringEntity(data, "UTF-8");
			httpRequest.setEntity(reqEntity);

			reqEntity.setContentType("application/x-www-form-urlencoded");
		}
		
		DefaultHttpClient httpClient = getHttpClient();
		
		if (verify && LoveCookie.cookieStore() != null) {
			httpClient.setCookieStore(LoveCookie.cookieStore());
		}
		
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		HttpEntity resEntity = httpResponse.getEntity();
		
		body = EntityUtils.toString(resEntity);
		
		return body;
	}
	
	private static DefaultHttpClient customerHttpClient;

	public static class EasySSLSocketFactory extends SSLSocketFactory {
	    /**
	     * This context is separate from the one the superclass builds from the trust store, and it
	     * is the one used for all sockets made by the overrides below.
	     */
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public EasySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // use the platform's default trust managers
	        sslContext.init(null, null, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        // Layered sockets are created from this class's own TLS context, while hostname
	        // checking stays with the verifier the caller sets.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
	
	// The method is synchronized, so the client is built at most once, even with concurrent first
	// calls, and every caller shares that one instance.
	public static synchronized DefaultHttpClient getHttpClient() { 
        if (null == customerHttpClient) { 
        	try {  
                HttpParams params = new BasicHttpParams();  
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
                HttpProtocolParams.setContentCharset(params, "UTF-8");  
                // Expect-continue makes POSTs wait for the server's interim reply before sending
                // the body.
                HttpProtocolParams.setUseExpectContinue(params, true);  
                HttpProtocolParams.setUserAgent(params, UserAgent);  
              
                // Up to 4 connections are allowed per route, and a request waits at most 5 seconds
                // for a free pooled connection.
                ConnPerRouteBean connPerRoute = new ConnPerRouteBean(4);  
                ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);  
                ConnManagerParams.setTimeout(params, 5 * 1000);  
              
                // Connecting may take up to 15 seconds, and each socket read may block for up to
                // 30 seconds.
                HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);  
                HttpConnectionParams.setSoTimeout(params, 30 * 1000);  
              
                SchemeRegistry schReg = new SchemeRegistry();  
                schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
                /* 
                 * https 
                 */  
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new EasySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schReg.register(new Scheme("https", sf, 443));
                
                // The thread-safe manager lets concurrent downloads and posts share the singleton
                // client.
                ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);  
              
                customerHttpClient = new DefaultHttpClient(conMgr, params);         
			} catch (Exception e) {
				// If any setup step throws, a default client with none of the settings above is
				// used instead.
				customerHttpClient = new DefaultHttpClient();
			}
        }  
        return customerHttpClient;  
    }
}
