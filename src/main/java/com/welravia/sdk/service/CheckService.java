/*
 * Runs a license check against a separate license service app and reports the user id and an
 * integer result to a CheckResultListener. It binds to that service, builds an encrypted request
 * with the native License library, asks the service for a license and verifies it natively.
 * bindService must come first, and the connection callback does the check, storing the remote
 * interface, the request string and the last CheckResult. getCheckResult and StarApp reuse these
 * afterwards. Binding is skipped when LicenseCheckService is already listed among running
 * services.
 */
package com.welravia.sdk.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.welravia.proxylicense.License;

import java.util.List;
import java.util.Random;

/**
 * 特权鉴权服务类
 * 
 */
@SuppressWarnings("unused")
public class CheckService{
	private final String TAG = "CheckService";
	private boolean isDebug = true; 
	private Context context = null;
	private License license;
	private String requestStr;
	private String appId;
	private ILicenseCheckService icheckService = null;
	private CheckResultListener resultListener;
	private String serviceName = "com.welravia.sdk.service.ILicenseCheckService";
	private String serviceTask = "com.welravia.sdk.service.LicenseCheckService";
	private CheckResult result = null;
	/**
	 * True between a successful connection callback and a disconnect or failure; read through
	 * isServiceConnect.
	 */
	private boolean serviceState = false;
 
	@SuppressWarnings("deprecation")
	private ServiceConnection serviceConnection = new ServiceConnection(){
		// 开启service时，会执行这个方法
		public void onServiceConnected(ComponentName name, IBinder service){
			icheckService = ILicenseCheckService.Stub.asInterface(service);
			logPrint("=========init connect service===========");
			try{
				serviceState = true;
				result = new CheckResult();
				/* ************获取鉴权请求串********************* */
				// 生成随机字符串
				String radomStr = getRandomString(13);

				// 调用本地 函数生成加密串
				requestStr = license.JNISDKCryptRequest(context, radomStr, appId);
				System.out.println("===requestStr:" + requestStr);
				// 获取鉴权结果
				result = icheckService.getLicenseCheck(requestStr, appId);
				String checkStr = result.getLicense();
				
				// An "error" license from the service is reported as result 4 with an empty user
				// id.
				if(checkStr.equals("error")){
					 resultListener.onResultListener("",4);
				}else{			
					System.out.println("===checkStr:" + checkStr);
					// 调用本地函数进行验证生成鉴权结果
					int checkResult = -1;
					// The native check runs only when both strings are non-empty; otherwise the
					// listener receives -1.
					if (requestStr != null && checkStr != null && !requestStr.equals("") && !checkStr.equals(""))
					{
						// This object, not the context, is passed as the native sdk context here.
						checkResult = license.JNISDKCheckRequest(CheckService.this, requestStr, checkStr);
					}
					String userId = result.getUserId();
					 resultListener.onResultListener(userId,checkResult);
					 logPrint("=========获取鉴权结果 result:" + checkResult+" userId:"+result.getUserId() + "===========");
				}

			}catch (Exception e){
				icheckService = null;
				serviceState = false;
			}
		}
		

		public void onServiceDisconnected(ComponentName name){
			icheckService = null;
			result = null;
			serviceState = false;
			logPrint("=========disconnect service===========");
		}
	};

	/**
	 * appId identifies the calling app to the service; VipAPlanActivity passes its own package
	 * name.
	 */
	public CheckService(Context c, String appId,CheckResultListener lin){
		this.appId = appId;
		this.context = c;
		this.resultListener = lin;
		license = new License();
	}
	
	/**
	 * Each character is drawn independently from the 62 digits and letters, so repeats are
	 * allowed.
	 */
	private String getRandomString(int length){ 
        StringBuffer buffer = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"); 
        StringBuffer sb = new StringBuffer(); 
        Random r = new Random(); 
        int range = buffer.length(); 
        for (int i = 0; i < length; i ++){ 
       sb.append(buffer.charAt(r.nextInt(range))); 
        }    
        return sb.toString(); 
	}

	public boolean isServiceConnect(){
		return serviceState;
	}

	/**
	 * 绑定鉴权服务
	 */
	public void bindService(){
		// When the service class is already listed as running, no bind happens and this call never
		// reaches the listener.
		if (!isServiceRunning(context, serviceTask)){
			logPrint("=========bind service " + serviceName + "===========");
			boolean isBind = context.bindService(new Intent(serviceName), serviceConnection, Context.BIND_AUTO_CREATE);
			logPrint("=========bind service result:" + isBind + "===========");
			// A failed bind, for example when no installed app provides the service, is reported
			// at once as result 0.
			if (!isBind){
				result = null;
				resultListener.onResultListener("",0);
			}
		}
	}

	public void unBindService(){
		// Unbinds when the service is listed as running or when no connection has been recorded.
		if(isServiceRunning(context, serviceTask) || !serviceState){
			logPrint("=========unbind service===========");
		    context.unbindService(serviceConnection);
	    }
	}

	/**
	 * 鉴权 判断远程服务是否已经启动
	 * 
	 * @param mContext
	 *            上下文
	 * @param className
	 *            类名
	 * @return boolean 对应类是否启动
	 */
	private boolean isServiceRunning(Context mContext, String className){
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are examined.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		if (!(serviceList.size() > 0)){
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++)
		{
			if (serviceList.get(i).service.getClassName().equals(className) == true){
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Repeats the check with the stored requestStr, so it needs an earlier successful connection;
	 * any failure only clears result.
	 */
	public void getCheckResult(){
		if(isServiceRunning(context, serviceTask)){
			try{
				result = new CheckResult();
				result = icheckService.getLicenseCheck(requestStr, appId);
				// 调用本地函数进行验证生成鉴权结果
				String checkStr = result.getLicense();
				int checkResult = license.JNISDKCheckRequest(CheckService.this, requestStr, checkStr);
				String userId = result.getUserId();
				resultListener.onResultListener(userId,checkResult);
				logPrint("=========获取鉴权结果 result:" + checkResult+" userId:"+result.getUserId() + "===========");
				logPrint("=========更新Licence===========");
			}catch (Exception e){
				result = null;
			}
		}
	}

	/**
	 * 控制台输出调试日志
	 * 
	 * @param logStr
	 *            日志内容
	 */
	private void logPrint(String logStr){
		if (isDebug){
			Log.d(TAG, logStr);
		}
	}

	
	/**
	 * Asks the service to open login (1), ordering (2) or device change (3) for appId. Returns
	 * true whenever the service is running and no RemoteException occurs, even for an unknown
	 * type, and false otherwise.
	 */
	public boolean StarApp(int type){
		boolean startResult = false;
		if(isServiceRunning(context, serviceTask)){
			switch(type){
			case 1:
				try {
					icheckService.starAppLogin(appId);
				} catch (RemoteException e1) {
					return startResult;
				}	
				break;
			case 2:
				try {
					icheckService.starAppOrder(appId);
				} catch (RemoteException e) {
					return startResult;
				}	
				break;
			case 3:
				try {
					icheckService.starAppMobileChange(appId);
				} catch (RemoteException e) {
					return startResult;
				}
				break;
			
			default:
				break;
			}
			return true;
		}
		return startResult;
	}
}
