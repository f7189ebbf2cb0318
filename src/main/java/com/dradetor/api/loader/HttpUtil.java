/*
 * Runs network work off the UI thread and reports back through m_handler, which belongs to the
 * thread that built the HttpUtil, so the listener runs there. httpGet and uploadDiyOrder each
 * start a new thread and post one message. Its arg1 is OPERATION_SUCCESS or OPERATION_FAILED, and
 * its obj is the response text on success. downDiyResource fetches three files into the ImageCache
 * directory on a three-thread pool and counts successes on the handler thread. The listener must
 * be set before results arrive, or they are dropped.
 */
package com.dradetor.api.loader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dradetor.api.v3.library.ImageCache;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtil {

	public static final int OPERATION_SUCCESS = 0;// 操作成功
	public static final int OPERATION_FAILED = 1;// 操作失败
	public static final int LOAD_DIY_RESOURCE_SUCCESS = 2;// diy资源加载成功
	public static final int LOAD_DIY_RESOURCE_FAILED = 3;// diy资源加载失败
	public static final int UP_LOAD_DIY_RESOURCE = 5;// diy用户资源上传
	public static final int DOWNLOAD_DATA = 9;// 数据加载
	private static final String DIY_UPLOAD_URL = "https://mobile.phonecase.example/andsdk/diy_chsave.php";
	private ExecutorService m_executorService;
	/**
	 * Reset in downDiyResource and incremented only on the handler thread.
	 */
	private int num;// 记录当前下载资源的个数
	private Handler m_handler;
	private loadFinishListener listener;
	private ImageCache imageCache = ImageCache.getInstance();

	public HttpUtil() {
		// Three threads, one for each resource downDiyResource may fetch at once.
		m_executorService = Executors.newFixedThreadPool(3);
		init();
	}

	@SuppressLint("HandlerLeak")
	private void init() {
		// A default Handler binds to the constructing thread's Looper, so HttpUtil must be created
		// on a thread that has one, such as the UI thread.
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				if ((msg.what == UP_LOAD_DIY_RESOURCE || msg.what == DOWNLOAD_DATA)
						&& listener != null) {
					// GET and upload results pass arg1 through as the operation, so listeners see
					// OPERATION_SUCCESS or OPERATION_FAILED, with a null result on failure.
					listener.loadResult((String) msg.obj, msg.arg1);				
				} else if (msg.what == LOAD_DIY_RESOURCE_SUCCESS
						&& listener != null) {
					Log.v("++++", "load diy resource finish ...");
					num++;// 下载成功，记录num；防止UI线程并发现象，只在UI线程进行数据更改
					// Success is reported once, after the third resource. For example, two cached
					// files and one finished download give num 1, 2, 3 and a single callback.
					if (num == 3) {
						listener.loadResult(null, LOAD_DIY_RESOURCE_SUCCESS);
					}
				} else if (msg.what == LOAD_DIY_RESOURCE_FAILED
						&& listener != null) {
					Log.e("++++", "load diy resource failed");
					// Each failing resource reports on its own, so one call can yield several
					// FAILED callbacks and then never a success.
					listener.loadResult(null, LOAD_DIY_RESOURCE_FAILED);
				}
			}
		};
	}

	public void httpGet(final String url) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = DOWNLOAD_DATA;
				try {
					URL requestUrl = new URL(url.toString());
					HttpURLConnection conn = (HttpURLConnection) requestUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedReader buffReader = new BufferedReader(
							new InputStreamReader(is), 512);
					String inputline = "";
					StringBuilder builder = new StringBuilder();
					// Lines are appended without separators, so the result is the body with its
					// line breaks removed.
					while ((inputline = buffReader.readLine()) != null) {
						builder.append(inputline);
					}
					is.close();
					msg.arg1 = OPERATION_SUCCESS;// 下载成功;
					msg.obj = builder.toString();
					conn.disconnect();// 释放连接
				} catch (MalformedURLException e) {
					e.printStackTrace();
					msg.arg1 = OPERATION_FAILED;// 下载失败;
				} catch (IOException e) {
					e.printStackTrace();
					msg.arg1 = OPERATION_FAILED;// 下载失败;
				} finally {
					// Sent in every case, so the listener always hears back; on failure obj stays
					// null.
					m_handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	public void uploadDiyOrder(final String Address, final int MId,
			final Bitmap bm0, final Bitmap bm1, final String diyOrder) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String end = "\r\n";
				String twoHyphens = "--";
				String boundary = "******";

				Message msg = Message.obtain();
				msg.what = UP_LOAD_DIY_RESOURCE;
				try {
					Log.v("#######", "start upLoad...");
					URL url = new URL(DIY_UPLOAD_URL);
					HttpURLConnection httpURLConnection = (HttpURLConnection) url
							.openConnection();
					// Chunked streaming sends the body in 128 KB chunks instead of buffering it
					// whole to compute a length.
					httpURLConnection.setChunkedStreamingMode(128 * 1024);// 128K
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setRequestProperty("Connection",
							"Keep-Alive");
					httpURLConnection.setRequestProperty("Charset", "UTF-8");
					httpURLConnection.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);

					DataOutputStream dos = new DataOutputStream(
							httpURLConnection.getOutputStream());
					// Each part is a boundary line, a Content-Disposition header, a blank line,
					// the value and CRLF; the final boundary ends with two extra hyphens.
					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"Address\""
							+ end);
					dos.writeBytes(end);
					// Address carries whatever string the caller passes (MainActivity sends
					// userInfo); getBytes uses the platform default charset.
					dos.write(Address.getBytes());
					dos.writeBytes(end);

					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"OrderDetail\""
							+ end);
					dos.writeBytes(end);
					dos.write(diyOrder.getBytes());
					dos.writeBytes(end);

					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"MId\""
							+ end);
					dos.writeBytes(end);
					dos.write(String.format("%d", MId).getBytes());
					dos.writeBytes(end);

					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"ScFile\"; filename="
							+ "\"" + System.currentTimeMillis() + "\"" + end);
					dos.writeBytes(end);
					// The design image goes as PNG, where the quality argument is ignored, and the
					// thumbnail as JPEG at quality 20. Both filenames are the current time in
					// milliseconds.
					bm0.compress(Bitmap.CompressFormat.PNG, 100, dos);
					dos.writeBytes(end);

					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"ProFile\"; filename="
							+ "\"" + System.currentTimeMillis() + "\"" + end);
					dos.writeBytes(end);
					bm1.compress(Bitmap.CompressFormat.JPEG, 20, dos);
					dos.writeBytes(end);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + end);// 图片2

					dos.flush();
					dos.close();

					// An error HTTP status makes getInputStream throw, which lands in the catch as
					// OPERATION_FAILED.
					InputStream is = httpURLConnection.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, "utf-8");
					BufferedReader br = new BufferedReader(isr);
					String result;
					StringBuilder sb = new StringBuilder();
					while ((result = br.readLine()) != null) {
						sb.append(result);// StringBuilder高效
					}
					System.out.println("result == " + sb.toString());
					msg.arg1 = OPERATION_SUCCESS;// 操作成功;
					msg.obj = sb.toString();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg1 = OPERATION_FAILED;// 操作失败;
				} finally {
					m_handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	public void downDiyResource(List<String> diyResUrlList) {
		// Reset before queuing so counts for this call start at zero.
		num = 0;// 复位
		// A null URL in any of the first three slots fails the whole set without fetching any, and
		// a list shorter than three throws.
		if (diyResUrlList.get(0) != null && diyResUrlList.get(1) != null
				&& diyResUrlList.get(2) != null) {
			down(diyResUrlList.get(0));
			down(diyResUrlList.get(1));
			down(diyResUrlList.get(2));
		} else {
			m_handler.sendEmptyMessage(LOAD_DIY_RESOURCE_FAILED);
		}
	}

	private void down(final String imgurl) {
		// Cached resources count as successes at once, with no network work.
		if (imageCache.getUrlFromSd(imgurl) != null) {// 资源存在
			m_handler.sendEmptyMessage(LOAD_DIY_RESOURCE_SUCCESS);// 省去网络加载
		} else {
			m_executorService.submit(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					InputStream inputStream = null;
					FileOutputStream fos = null;
					File file = null;
					try {
						Log.v("++++", "loading diy resource ...");
						URL url = new URL(imgurl);
						conn = (HttpURLConnection) url
								.openConnection();
						conn.setDoInput(true);
						conn.connect();
						inputStream = conn.getInputStream();
						// The file is written under the name ImageCache derives from the URL.
						file = new File(ImageCache.getDirectory(),
								imageCache.convertUrlToFileName(imgurl, false));
						file.createNewFile();
						fos = new FileOutputStream(file);
						int len = 0;
						byte[] buffer = new byte[1024];
						while ((len = inputStream.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.flush();
						fos.close();
						inputStream.close();
						conn.disconnect();
						m_handler.sendEmptyMessage(LOAD_DIY_RESOURCE_SUCCESS);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						m_handler.sendEmptyMessage(LOAD_DIY_RESOURCE_FAILED);
					} catch (IOException e) {
						e.printStackTrace();
						// 删除下载不完整的文件, 否则下次会当作已缓存的资源
						if (file != null) file.delete();
						m_handler.sendEmptyMessage(LOAD_DIY_RESOURCE_FAILED);
					} finally {
						try {
							// Closes streams left open when an exception skipped the closes in the
							// try.
							if (fos != null) fos.close();
							if (inputStream != null) inputStream.close();
						} catch (IOException e) {
						}
						if (conn != null) conn.disconnect();
					}
				}
			});
		}
	}

	public void setLoadFinishListener(loadFinishListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives every result: operation is OPERATION_SUCCESS or OPERATION_FAILED for GET and
	 * upload, and LOAD_DIY_RESOURCE_SUCCESS or LOAD_DIY_RESOURCE_FAILED for resource downloads.
	 */
	public interface loadFinishListener {
		public void loadResult(String result, int operation);
	};
}
