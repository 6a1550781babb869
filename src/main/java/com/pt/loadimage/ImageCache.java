/*
 * Combines an in-memory LruCache sized in bytes with a DiskLruCache, keeping one instance per
 * activity across configuration changes by storing it in a RetainFragment. get returns the
 * retained instance or builds one from the params; addBitmapToCache writes to both layers, while
 * reads are split so callers check memory first and disk second. Either layer may be null when
 * disabled or when the disk cache cannot open, and each method checks for that before use.
 */
package com.pt.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.pt.app.ShareApplication;

import java.io.File;

/**
 * @Description:   图片缓存， 只有一个  mMemoryCache 和 mDiskLruCache。
 * 这个管理 diskCache 和 memoryCache 的添加和读取
 */
public final class ImageCache {
	private static final Bitmap.CompressFormat defaultFormat = Bitmap.CompressFormat.JPEG;
	
	private LruCache<String, Bitmap> memoryCache;
	private DiskLruCache diskCache;

	public static final class ImageCacheParams {

		/** 内存缓存最大 5m */
		public int maxMemSize = 5 * 1024 * 1024;
		/** 磁盘缓存最大 10m */
		public int maxDiskSize = 10 * 1024 * 1024;
		public Bitmap.CompressFormat compressFormat = defaultFormat;
		public int quality = 70;
		public boolean memoryEnabled = true;
		public boolean diskEnabled = true;
		public boolean clearOnInit = false;
		public String directoryName;

		public ImageCacheParams(String rootPath) {
			this.directoryName = rootPath;
		}
	}

	// 按参数实例化磁盘缓存和内存缓存
	private ImageCache(final Context context, final ImageCacheParams params) {
		// The directory is created even when the disk cache is disabled.
		final File directory = DiskLruCache.getFile(context, params.directoryName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		if (params.diskEnabled) {
			/**实例化磁盘缓存*/
			diskCache = DiskLruCache.open(directory, params.maxDiskSize);

			// Clears diskEnabled on the caller's params object itself, so the caller can see that
			// disk caching was turned off.
			if (diskCache == null) {
				// We failed to create a disk lru cache for some reason,
				// so disable all disk cache options
				params.diskEnabled = false;
			} else {
				diskCache.setCompressOptions(params.compressFormat,
						params.quality);
				if (params.clearOnInit) {
					diskCache.clear();
				}
			}
		}
		if (params.memoryEnabled) {
			/**实例化内存缓存*/
			memoryCache = new LruCache<String, Bitmap>(params.maxMemSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
	}

	/**
	 * 首次实例化并返回实例，之后从 RetainFragment 中取回同一实例
	 */
	public static ImageCache get(FragmentActivity fragmentActivity,
			final ImageCacheParams params) {
		// params are used only when no instance has been retained yet; later calls get the
		// existing cache and their params are ignored.
		final RetainFragment retainFragment = RetainFragment
				.obtain(fragmentActivity.getSupportFragmentManager());
		ImageCache imageCache = (ImageCache) retainFragment.getRetained();
		if (imageCache == null) {
			imageCache = new ImageCache(fragmentActivity, params);
			retainFragment.setRetained(imageCache);
		}
		return imageCache;
	}

	/**
	 * 添加bitmap到磁盘和内存缓存
	 */
	public void addBitmapToCache(final String key, final Bitmap bitmap) {

		// Null keys or bitmaps are ignored, since neither cache layer can store them.
		if (key == null || bitmap == null) {
			return;
		}

		// An existing memory entry is kept, not replaced by the new bitmap.
		if (memoryCache != null && memoryCache.get(key) == null) {
			memoryCache.put(key, bitmap);
		}

		// contains may adopt a file already on disk, in which case nothing is written.
		if (diskCache != null && !diskCache.contains(key)) {
			diskCache.put(key, bitmap);
		}
	}

	/**
	 * 从内存中获取bitmap
	 * @param data ，是Url地址
	 */
	public Bitmap getBitmapFromMemory(final String data) {
		if (memoryCache != null) {
			final Bitmap memBitmap = memoryCache.get(data);
			if (memBitmap != null) {
				if (ShareApplication.debug)
					Log.d("ImageCache", "Memory cache hit");
				return memBitmap;
			}
		}
		return null;
	}

	/**
	 * 从磁盘中获取bitmap
	 */
	public Bitmap getBitmapFromDisk(final String data) {
		if (diskCache != null) {
			return diskCache.get(data);
		}
		return null;
	}

}
