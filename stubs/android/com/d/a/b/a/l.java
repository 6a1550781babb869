// Stands in for com.nostra13.universalimageloader.core.listener.ImageLoadingListener under the obfuscated
// name the app calls: a() started, b() failed, c() complete.
package com.d.a.b.a;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public interface l extends ImageLoadingListener {

	void a();

	void b();

	void c();

	@Override
	default void onLoadingStarted(String imageUri, View view) {
		a();
	}

	@Override
	default void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		b();
	}

	@Override
	default void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		c();
	}

	@Override
	default void onLoadingCancelled(String imageUri, View view) {
	}
}
