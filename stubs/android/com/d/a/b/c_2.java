// Stands in for com.nostra13.universalimageloader.core.DisplayImageOptions and its Builder (Universal
// Image Loader 1.9.5) under the obfuscated names the app calls.
package com.d.a.b;

import android.graphics.Bitmap;

import com.d.a.b.a.f;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public final class c_2 {

	final DisplayImageOptions options;

	c_2(DisplayImageOptions options) {
		this.options = options;
	}

	public static class a_2 extends DisplayImageOptions.Builder {

		/** showImageOnLoading */
		public a_2 a(int imageRes) {
			showImageOnLoading(imageRes);
			return this;
		}

		/** showImageForEmptyUri */
		public a_2 b(int imageRes) {
			showImageForEmptyUri(imageRes);
			return this;
		}

		/** resetViewBeforeLoading */
		public a_2 a(boolean reset) {
			resetViewBeforeLoading(reset);
			return this;
		}

		/** cacheInMemory */
		public a_2 b(boolean cache) {
			cacheInMemory(cache);
			return this;
		}

		/** cacheOnDisk */
		public a_2 c(boolean cache) {
			cacheOnDisk(cache);
			return this;
		}

		/** considerExifParams */
		public a_2 d(boolean consider) {
			considerExifParams(consider);
			return this;
		}

		/** imageScaleType */
		public a_2 a(f scaleType) {
			imageScaleType(ImageScaleType.valueOf(scaleType.name()));
			return this;
		}

		/** bitmapConfig */
		public a_2 a(Bitmap.Config config) {
			bitmapConfig(config);
			return this;
		}

		/** displayer */
		public a_2 a(BitmapDisplayer displayer) {
			displayer(displayer);
			return this;
		}

		/** build */
		public c_2 a() {
			return new c_2(build());
		}
	}
}
