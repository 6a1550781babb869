// Plain stand-in for the WeChat SDK's WXMediaMessage (WeChat sharing is not rebuilt).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public String title;

	public String description;

	public byte[] thumbData;

	public IMediaObject mediaObject;

	/**
	 * This is the only constructor. The SDK also has a no-argument one and setThumbImage, so
	 * thumbData must be set directly here.
	 */
	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
