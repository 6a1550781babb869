/*
 * Loads an image for a url on a fixed pool of 8 threads. It first tries a local file named from
 * the url through AppStorage; if there is none, it downloads the image, posts it to the handler
 * and saves it under image/. Results reach the caller only as Handler messages with what 1009,
 * whose obj is a DataTransport holding the drawable and the original url.
 */
package com.pt.net2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.pt.entity.DataTransport;
import com.pt.net.UrlConfig;
import com.utils.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageDownloader {
	
	public static Map<String, SoftReference<Drawable>> bitmapCache = new HashMap<String, SoftReference<Drawable>>();
	
	private static ExecutorService threadPool = Executors.newFixedThreadPool(8);
	
	public static void loadImage(final String url, final Handler handler) {
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = null;
				String filename = null;
				
				// 根据 url 生成本地文件名
				filename = AppStorage.getFileName(url);
				// 先尝试读取本地缓存的图片
				if(handler != null){
					Message msg = new Message();
					DataTransport dataTransport = new DataTransport();
					try {
						dataTransport.bit = AppStorage.getDrawable(filename);
						if(dataTransport.bit != null){
							dataTransport.url = url;
							msg.obj = dataTransport;
							msg.what = 1009;
							handler.sendMessage(msg);
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// 如果不存在或者不可以读取，则还是重新下载
				try {
					String fullUrl = url.startsWith("http") ? url
							: UrlConfig.baseUrl + url.replace(UrlConfig.baseUrl, "").replace("file://", "");
					InputStream in = new URL(fullUrl).openStream();
					drawable = Drawable.createFromStream(in, "image.png");
					in.close();
					// The handler is notified before saving, so a failed save does not stop the
					// image from being shown.
					if (handler != null) {
						Message msg = new Message();
						DataTransport dataTransport = new DataTransport();
						dataTransport.bit = drawable;
						dataTransport.url = url;
						msg.obj = dataTransport;
						msg.what = 1009;
						handler.sendMessage(msg);
					}

					// Assumes the drawable is a BitmapDrawable; a null or other drawable throws
					// here and is rethrown below.
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					String fileNameIncludeSuffix = AppStorage.getFileName(url);
					File saveFile = AppStorage.getFile("image/"+fileNameIncludeSuffix);
					FileOutputStream os = new FileOutputStream(saveFile);
					// The format follows the file name's ending, PNG for names ending in png and
					// JPEG otherwise, both at quality 100.
					if(fileNameIncludeSuffix.endsWith("png")) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					} else {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					}
					os.close();
				} catch (Exception e) {
					// The RuntimeException ends the task; with submit it is stored in the returned
					// Future, which loadImage does not keep.
					throw new RuntimeException(e);
				}

			
			}
		});
	}
	
}
