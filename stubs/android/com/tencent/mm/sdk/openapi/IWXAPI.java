// Plain stand-in for the WeChat SDK's IWXAPI (WeChat sharing is not rebuilt).
package com.tencent.mm.sdk.openapi;

/**
 * This has only two of the SDK's methods; isWXAppInstalled and handleIntent, among others, are
 * absent.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
