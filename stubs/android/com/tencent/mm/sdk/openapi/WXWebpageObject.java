// Plain stand-in for the WeChat SDK's WXWebpageObject (WeChat sharing is not rebuilt).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {

	public String webpageUrl;
}
