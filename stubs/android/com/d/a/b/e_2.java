// Stands in for com.nostra13.universalimageloader.core.ImageLoaderConfiguration and its Builder (Universal
// Image Loader 1.9.5) under the obfuscated names the app calls.
package com.d.a.b;

import android.content.Context;

import com.d.a.b.a.k;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class e_2 {

	final ImageLoaderConfiguration configuration;

	e_2(ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
	}

	public static class a_2 extends ImageLoaderConfiguration.Builder {

		public a_2(Context context) {
			super(context);
		}

		/** threadPoolSize */
		public a_2 a(int threadPoolSize) {
			threadPoolSize(threadPoolSize);
			return this;
		}

		/** denyCacheImageMultipleSizesInMemory */
		public a_2 a() {
			denyCacheImageMultipleSizesInMemory();
			return this;
		}

		/** diskCacheFileNameGenerator */
		public a_2 a(FileNameGenerator generator) {
			diskCacheFileNameGenerator(generator);
			return this;
		}

		/** defaultDisplayImageOptions */
		public a_2 a(c_2 options) {
			defaultDisplayImageOptions(options.options);
			return this;
		}

		/** tasksProcessingOrder */
		public a_2 a(k type) {
			tasksProcessingOrder(QueueProcessingType.valueOf(type.name()));
			return this;
		}

		/** build */
		public e_2 b() {
			return new e_2(build());
		}
	}
}
