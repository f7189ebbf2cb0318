package com.welravia.proxylicense;

public class License{

	static {
		System.loadLibrary("sdk-encrypt");
	}

	/**
	 * 调用本地函数生成鉴权请求加密串
	 * 
	 * @param SdkContext
	 *            sdk上下文
	 * @param RandomString
	 *            随机数串
	 * @param AppID
	 *            应用的AppID
	 * @return 加密串
	 */
	public native String JNISDKCryptRequest(Object SdkContext, String RandomString, String AppID);

	/**
	 * 调用本地函数核查鉴权结果
	 * 
	 * @param sdkContext
	 *            sdk上下文
	 * @param cright
	 *            鉴权请求加密串
	 * @param appId
	 *            服务返回的License串
	 * @return 鉴权结果
	 */
	public native int JNISDKCheckRequest(Object sdkContext, String cright, String appId);
}
