// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a local image to share.
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	public WXImageObject() {
	}
}
