/*
 * Records an uncaught exception with heap figures and device details as JSON in crash.txt on
 * external storage, then uploads that file in the background and ends the process. The upload URL
 * is read from Settings at construction and can be replaced through setPostUrl, which also stores
 * it. The report is written to disk before any post is made, and it stays there until an upload
 * call returns. A later postError(false) can send a leftover file without ending the process.
 */
package com.nordebex.wallpaper.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.TreeMap;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * When this is null, postErrorAsync skips the upload but still obeys its exit flag.
     */
    private String mUrl = null;
	private Context mContext = null;
	
    public DefaultExceptionHandler(Context context) {
    	mContext = context;
    	mUrl = Settings.getExceptionUrl(context);
    }
    
    public void uncaughtException(Thread thread, Throwable ex) {
        // 处理异常
    	sendCrashReport(ex);
    }
    
    public void setPostUrl(String aUrl) {
    	mUrl = aUrl;
    	// Storing the URL lets handlers built later read the same value in their constructor.
    	Settings.setExceptionUrl(mContext, aUrl);
    }
    
    // 发送异常记录
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void sendCrashReport(Throwable ex) {
    	try {
    		StringWriter exceptionStr = new StringWriter();
    		Runtime runtime =  Runtime.getRuntime();
			// Heap use in megabytes, in this order: used, currently allocated, maximum. With 64 MB
			// allocated and 16 MB free, the used figure is 48.00.
			exceptionStr.append(String.format(
					"Memory State: %.2fMB / %.2fMB / %.2fMB\n",
					(runtime.totalMemory() - runtime.freeMemory()) / 1048576f,
					runtime.totalMemory() / 1048576f,
					runtime.maxMemory() / 1048576f));
			PrintWriter pw = new PrintWriter(exceptionStr);
			ex.printStackTrace(pw);
			pw.close();
			ExceptionData data = new ExceptionData();
			data.uuid = UuidHelper.getUUID(mContext);
			data.version = Common.getAppVersion(mContext);
			data.content = exceptionStr.toString();
			data.build = Common.build();
			String msg = JsonEx.toJSONString(data);
			// Each crash overwrites any earlier report, so only the latest one is kept.
			File file = new File(Environment.getExternalStorageDirectory(), "crash.txt");
			FileOutputStream fileStream = new FileOutputStream(file);
			OutputStreamWriter outStream = new OutputStreamWriter(fileStream);
			outStream.write(msg);
			outStream.flush();
	        outStream.close();
	        fileStream.close();
			exceptionStr.close();
		} catch (Exception e) {
		}
		// This runs even if building or writing the report failed; the true flag makes the upload
		// task end the process afterwards.
		postError(true);
    }

	public void postError(final boolean exit) {
		try {
			new AsyncTaskForBackground<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					postErrorAsync(exit);
					return null;
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Synchronized so that two uploads never read or delete crash.txt at the same time. The file
     * is deleted once HttpEx.post returns, whatever it replies; it stays only when reading,
     * parsing or the call throws.
     */
    public synchronized void postErrorAsync(boolean exit) {
    	try {
    		if(mUrl != null) {
    			File file = new File(Environment.getExternalStorageDirectory(), "crash.txt");
    			if(file.exists() && file.length() > 0) {
    				FileInputStream fileStream = new FileInputStream(file);
            		InputStreamReader inputStream = new InputStreamReader(fileStream);
            		BufferedReader reader = new BufferedReader(inputStream);
            		StringBuilder exceptionStr = new StringBuilder();     
                    String line = null;      
                    while ((line = reader.readLine()) != null) {
                    	exceptionStr.append(line).append('\n');
                    }
                    reader.close();
                    inputStream.close();
                    fileStream.close();
                    ExceptionData data = JsonEx.parse(exceptionStr.toString(), ExceptionData.class);
            		TreeMap<String, String> tree = new TreeMap<String, String>();
			        tree.put("uuid", data.uuid);
			        tree.put("version", data.version);
			        tree.put("content", data.content);
			        tree.put("build", data.build);
            		HttpEx.post(mUrl, tree);
            		file.delete();
    			}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    	// Reached whether or not a report was sent, so the process ends even when there is no URL
    	// or no file.
    	if(exit) {
    		System.exit(0);
    	}
    }
}
