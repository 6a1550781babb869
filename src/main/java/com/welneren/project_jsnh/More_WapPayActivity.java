/*
 * Shows the page at the intent's URL in a JavaScript-enabled WebView, titled by the intent's title
 * extra, with a progress dialog until loading finishes. Back always reports RESULT_OK.
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pt.loadimage.ToastUtil;

public class More_WapPayActivity extends BaseActivity {
	
	protected WebView webView;

	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wap_pay);
		webView = (WebView) findViewById(R.id.wvWAP);
		setTextById(R.id.tvTitle, getIntent().getStringExtra("extra_key_title"));
        webView.getSettings().setJavaScriptEnabled(true);
        // The dialog is dismissed when a page has finished loading.
        ToastUtil.showProgressDialog(this, "");
        final String url = getIntent().getStringExtra("extra_key_url");
        webView.setWebViewClient(new WebViewClient() {
            // Loading the link in the same view and returning true keeps every navigation inside
            // this WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override public void onPageFinished(WebView view, String loadedUrl) {
            	// Runs on every finished page; the dialog is shown only once, in onCreate.
            	ToastUtil.dismissProgressDialog();
            	super.onPageFinished(view, loadedUrl);
            }
        });
        webView.loadUrl(url);
	}

	@Override protected void onDestroy() {
		if (webView != null) {
			// The client is detached before super.onDestroy, so later page callbacks no longer
			// reach this activity's client.
			webView.setWebViewClient(null);
			webView = null;
		}
		super.onDestroy();
		System.gc();
	}

	@Override public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override public void things(View v) {
		if (v.getId()==R.id.btnBack) {
			onBackPressed();
		}
	}
}
