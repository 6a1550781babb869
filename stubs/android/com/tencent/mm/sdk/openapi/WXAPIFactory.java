// Plain stand-in for the WeChat SDK's WXAPIFactory (WeChat sharing is not rebuilt): the API it makes
// reaches no WeChat app; it keeps the last request it was given (lastRequest) and accepts a request only
// once an app id is registered and the request carries a message.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;

public final class WXAPIFactory {

	/** The last request sent through any API made here. */
	public static volatile SendMessageToWX.Req lastRequest;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {

			private String registeredAppId;

			@Override
			public boolean registerApp(String id) {
				if (TextUtils.isEmpty(id) || (appId != null && !appId.equals(id))) {
					return false;
				}
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastRequest = req;
				// Only a null request or message fails here. The SDK also runs the request's
				// checkArgs, which enforces limits such as thumbnail size.
				return registeredAppId != null && req != null && req.message != null;
			}
		};
	}
}
