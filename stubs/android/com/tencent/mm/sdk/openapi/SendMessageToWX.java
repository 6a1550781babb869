// Plain stand-in for the WeChat SDK's SendMessageToWX (WeChat sharing is not rebuilt).
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	/**
	 * Unlike the SDK's Req, this one has no checkArgs and no WXSceneSession or WXSceneTimeline
	 * constants.
	 */
	public static class Req {

		public String transaction;

		public WXMediaMessage message;

		/** 0 = chat, 1 = moments (timeline). */
		public int scene;
	}
}
