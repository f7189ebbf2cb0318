// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a request sent through IWXAPI.sendReq.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
