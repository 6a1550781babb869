/*
 * Sets up shared behaviour for every screen that extends it: it hides the title bar, builds one
 * process-wide image worker the first time any instance is created, and registers a receiver so
 * that a broadcast of finishAction closes each open instance. The static block swaps the default
 * action string for a resource value before any instance exists. onDestroy removes the receiver
 * and ignores any error from doing so.
 */
package com.pt.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.pt.res.R;
import com.pt.app.ShareApplication;
import com.pt.loadimage.ImageCache;
import com.pt.loadimage.ImageCache.ImageCacheParams;
import com.pt.loadimage.ImageWorker;

public abstract class BaseActivity extends FragmentActivity {
    public static String finishAction = "com.pt.activity.finish";
    FinishCastReceiver finishReceiver;

    public abstract void things(View view);

    static {
        // Runs once, when the class loads, and reads ShareApplication.instance, so the application
        // object must already exist by then.
        finishAction = ShareApplication.instance.getResources().getString(R.string.finish_action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before any content view is set, as the window API requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Only the first instance to reach this point builds the worker; later instances reuse it.
        // Both shared fields end up pointing at the same object.
        if(ShareApplication.imageWorker ==null) {
            ImageCacheParams cacheParams = new ImageCacheParams("images");
            ImageWorker imageWorker = new ImageWorker(this, 300);
            imageWorker.imageCache = ImageCache.get(this, cacheParams);
            ShareApplication.imageWorker = imageWorker;
            ShareApplication.imageLoader = imageWorker;
        }
        finishReceiver = new FinishCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(finishAction);
        // Registered per instance and paired with the unregister call in onDestroy.
        this.registerReceiver(finishReceiver, filter);
    }

    public class FinishCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering, such as the one Android throws for a receiver that is
        // not registered, is ignored.
        if (finishReceiver != null)
            try {
                unregisterReceiver(finishReceiver);
            } catch (Exception ex) {
            }
    }
}
