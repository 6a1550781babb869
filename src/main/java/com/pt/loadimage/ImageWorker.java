/*
 * loadImage checks the memory cache on the calling thread, then hands the disk cache and the
 * download to a thread pool. A loaded bitmap is added to imageCache when one is set, then posted
 * to the main thread through ToastUtil.handler. The view's tag is compared there, so only the last
 * url asked for a view reaches it.
 */
package com.pt.loadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.pt.app.UploadFilePart;
import com.pt.net.UrlConfig;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：先查内存和磁盘缓存（imageCache），没有再下载，按 imageSize 缩小后放入缓存并显示
 */
public final class ImageWorker {

	public ImageCache imageCache;

	private final int imageSize;

	/**
	 * Static, so every ImageWorker shares these three threads.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/** imageSize: the largest width or height, in pixels, a downloaded image is decoded to. */
	public ImageWorker(FragmentActivity activity, int imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Shows the image of the url (relative urls are on UrlConfig.baseUrl) in the view. The view
	 * keeps the url as its tag, so a view reused for another url is not overwritten.
	 */
	public void loadImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap cached = imageCache == null ? null : imageCache.getBitmapFromMemory(url);
		// A memory hit is shown at once, with no thread switch.
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromDisk(url);
				if (bitmap == null) {
					// A url that does not start with "http" gets UrlConfig.baseUrl put in front of
					// it.
					bitmap = download(url.startsWith("http") ? url : UrlConfig.baseUrl + url);
				}
				if (bitmap == null) {
					// If both the disk read and the download fail, the view stays unchanged.
					return;
				}
				if (imageCache != null) {
					imageCache.addBitmapToCache(url, bitmap);
				}
				final Bitmap result = bitmap;
				ToastUtil.handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		try {
			byte[] data = UploadFilePart.readBytes(new URL(url).openStream());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode reads only the image size, not the pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Halves until one more halving would fall under imageSize: with imageSize 200 and a
			// 1000x600 image, sample becomes 4 and the bitmap is 250x150.
			while (options.outWidth / (sample * 2) >= imageSize || options.outHeight / (sample * 2) >= imageSize) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			// Any read or decode failure is printed and gives null.
			e.printStackTrace();
			return null;
		}
	}
}
