/*
 * Loads thumbnails asynchronously into ImageViews. display() first checks a synchronized map of
 * soft references keyed by file path. On a miss or a cleared reference, one of eight pool threads
 * decodes the file to roughly 150×150 and caches it. Every image is set through ToastUtil.handler,
 * even on a hit.
 */
package com.welneren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.pt.loadimage.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    public static Map<String, SoftReference<Drawable>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    private static ExecutorService executor = Executors.newFixedThreadPool(8);

    public static void display(final String url, final ImageView imageView) {
    	// A key whose reference the collector has cleared falls through to a fresh decode.
    	if (cache.containsKey(url)) {
    		final SoftReference<Drawable> ref = cache.get(url);
    		if (ref.get() != null) {
    			ToastUtil.handler.post(new Runnable() {
    				@Override
    				public final void run() {
    					imageView.setImageDrawable(ref.get());
    				}
    			});
    			return ;
    		}
    	}
		
    	executor.submit(new Runnable() {
    		@Override
    		public final void run() {
    			Bitmap bitmap = decodeSampledBitmap(url, 150, 150);
    			final SoftReference<Drawable> ref = new SoftReference<Drawable>(new BitmapDrawable(bitmap));
    			cache.put(url, ref);
    			ToastUtil.handler.post(new Runnable() {
    				@Override
    				public final void run() {
    					imageView.setImageDrawable(ref.get());
    				}
				});
    		}
		});
        
    }
    
    private static int calculateInSampleSize(BitmapFactory.Options options, int inWidth, int inHeight) {
        final int h = options.outHeight;
        final int w = options.outWidth;
        int inSampleSize = 1;

        if (h > inHeight || w > inWidth) {
            if (w > h) {
                // The ratio of the shorter side is used first. For 4000×3000 into 150×150 this is
                // round(3000/150) = 20, giving 30,000 pixels, which is within 45,000, so the loop
                // adds nothing.
                inSampleSize = Math.round((float)h / inHeight);
            } else {
                inSampleSize = Math.round((float)w / inWidth);
            }

            final float totalPixels = w * h;
            final float inTotalPixels = inWidth * inHeight * 2;

            // grow the sample size until the decoded image holds at most twice the requested pixels
            while (totalPixels / (inSampleSize * inSampleSize) > inTotalPixels) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * synchronized on the class, so the pool's threads decode one image at a time.
     */
    public synchronized static Bitmap decodeSampledBitmap(String path, int inWidth, int inHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, inWidth, inHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
