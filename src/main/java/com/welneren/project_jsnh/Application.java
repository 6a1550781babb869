/*
 * Configures the image loader singleton once, when the application process starts, after the
 * parent application's own setup. Default display options cache decoded images in memory and on
 * disk. The configuration then sets three loader threads, MD5-hashed disk file names and
 * last-in-first-out task order before init.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pt.app.ShareApplication;

public class Application extends ShareApplication{  
	@Override
	public void onCreate() {  
	  super.onCreate();  
	  Context context = getApplicationContext();  
	    
	  DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
	  ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPoolSize(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.defaultDisplayImageOptions(displayOptions)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
	  ImageLoader.getInstance().init(config);
	}

}
