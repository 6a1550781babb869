/*
 * Shows the page named by the "url" extra in a WebView with JavaScript, DOM storage, database
 * storage in a private directory, and zoom. Links ending in ".mp3" or ".mp4" go to an external
 * viewer through ACTION_VIEW and the screen closes; other links load in place. The loading view
 * hides when a page finishes or when an mp3, jpg or png resource loads. A finished page ending in
 * ".apk" is also opened externally. The back key and changeModel both close the screen.
 */
package com.pt.baseui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pt.res.R;

public class ShowWebInfo extends BaseActivity {
	WebView webView;
	ScaleGestureDetector scaleDetector;
	View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_web_info);
		String pageUrl = getIntent().getStringExtra("url");
		webView = (WebView) findViewById(R.id.web_view);
		loadingView = findViewById(R.id.loading_view);
		this.webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setUseWideViewPort(true);
		// The storage directory is named after the app package and created in private mode.
		String dir = this
				.getApplicationContext()
				.getDir("database" + getApplicationContext().getPackageName(),
						Context.MODE_PRIVATE).getPath();
		this.webView.getSettings().setDatabasePath(dir);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent down = new Intent(Intent.ACTION_VIEW, uri);
				// Explicit MIME types let the system pick a player for the file.
				if (url.endsWith(".mp3")) {
					down.setDataAndType(uri, "audio/mp3");
					startActivity(down);
					finish();
				} else if (url.endsWith(".mp4")) {
					// setDataAndType below sets both data and type together.
					down.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					down.setType("video/mp4");
					down.setDataAndType(uri, "video/mp4");
					startActivity(down);
					finish();
				} else {
					// The default result lets the WebView load the URL itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Returning true stops the WebView from loading the link that was handed off.
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// The suffix test has no dot, so any URL ending in these letters hides the loading
				// view before the page finishes.
				if (url.endsWith("mp3") || url.endsWith("jpg")
						|| url.endsWith("png"))
					loadingView.setVisibility(View.GONE);
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The external viewer gets the .apk URL and this screen closes. The loading view
				// is still hidden below, because the method goes on after finish.
				if (url.endsWith(".apk")) {
					Uri uri = Uri.parse(url);
					Intent down = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(down);
					finish();
				}
				loadingView.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});

		// Every callback returns false and takes no action. Zooming comes from the WebView's
		// built-in controls set above.
		scaleDetector = new ScaleGestureDetector(this,
				new OnScaleGestureListener() {

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {

					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						return false;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						return false;
					}
				});

		this.webView.loadUrl(pageUrl);
	}

	@Override
	public void things(View view) {

	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {
		// Receives only touches that views did not consume, and always reports them as handled.
		if (this.scaleDetector != null)
			this.scaleDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Takes a View so it can serve as a click handler; it only closes the screen.
	 */
	public void changeModel(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕捉返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back closes the screen and does not step back through the WebView history.
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
