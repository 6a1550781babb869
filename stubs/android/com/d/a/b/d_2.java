// Stands in for com.nostra13.universalimageloader.core.ImageLoader (Universal Image Loader 1.9.5) under
// the obfuscated name the app calls; every call goes to the one real ImageLoader singleton.
package com.d.a.b;

import android.widget.ImageView;

import com.d.a.b.a.l;
import com.nostra13.universalimageloader.core.ImageLoader;

public final class d_2 {

	private static final d_2 instance = new d_2();

	private d_2() {
	}

	/** getInstance */
	public static d_2 a() {
		return instance;
	}

	/** init */
	public void a(e_2 configuration) {
		ImageLoader.getInstance().init(configuration.configuration);
	}

	/** displayImage */
	public void a(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView);
	}

	public void a(String uri, ImageView imageView, c_2 options) {
		ImageLoader.getInstance().displayImage(uri, imageView, options.options);
	}

	public void a(String uri, ImageView imageView, c_2 options, l listener) {
		ImageLoader.getInstance().displayImage(uri, imageView, options.options, listener);
	}

	/** clearMemoryCache */
	public void b() {
		ImageLoader.getInstance().clearMemoryCache();
	}

	/** clearDiskCache */
	public void c() {
		ImageLoader.getInstance().clearDiskCache();
	}

	/** stop */
	public void f() {
		ImageLoader.getInstance().stop();
	}
}
