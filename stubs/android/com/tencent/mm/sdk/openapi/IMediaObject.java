// Plain stand-in for the WeChat SDK's IMediaObject (WeChat sharing is not rebuilt).
package com.tencent.mm.sdk.openapi;

/**
 * The interface is empty here, while the SDK's IMediaObject declares type and checkArgs.
 */
public interface IMediaObject {
}
