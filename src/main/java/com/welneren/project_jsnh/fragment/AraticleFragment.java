/*
 * Shows one news article in a WebView and records whether it has been read. onCreate reads resId
 * from the arguments. onCreateView then sets up the WebView (JavaScript, DOM storage, a private
 * database folder), picks the item from the arguments or from BaseArticleActivity.itemCache, and
 * applies the theme colours. It then checks the readitem table: only a mark with no row starts a
 * thread that posts 1001, and handler then loads the detail URL. The options menu adds a copy
 * action before Ice Cream Sandwich, which emulates a held shift key, and a refresh action that
 * deletes the read row and blanks the page.
 */
package com.welneren.project_jsnh.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welneren.util.ApiUrls;
import com.welneren.project_jsnh.R;
import com.pt.net.DatabaseHelper;
import com.pt.baseui.BaseArticleActivity;
import com.pt.baseview.ImageDetailViewPager;
import com.pt.entity.Entity;
import com.pt.entity.Listitem;
import com.pt.loadimage.ToastUtil;
import com.pt.net2.ReadStats;
import com.utils.PrefsHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 新闻详情 fragment
 */
@SuppressLint({ "ValidFragment", "JavascriptInterface" })
public class AraticleFragment extends Fragment {

	public WebView articleWebView;
	public int resId;
	public View loadingView;
	public TextView loadingText;
	// Static, so every instance shares it, and each onCreateView overwrites it with that view's
	// inflater context.
	public static FragmentActivity activity;
	public ImageDetailViewPager.PagerCallback pagerCallback;
	// Static and shared across instances; onCreateView reads its callback only when it is
	// non-null.
	public static ImageDetailViewPager detailViewPager;
	public Context context;
	public boolean loaded = false;
	public Listitem item;
	public Date loadDate;
	public String receivedTitle;

	public PopupWindow popupWindow = null;
	
	// pressShiftKey sets this to true; nothing in this class clears it.
	static boolean shiftHeld = false;
	
	public AraticleFragment() {
		super();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments resId stays -1, so the view tags become "-1_load" and "-1_wb" and the
		// cache key is "-1".
		resId = -1;
		if (args != null) {
			resId = args.getInt("resId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the inflater's context to be a FragmentActivity.
		activity = (FragmentActivity) inflater.getContext();
		final View view = inflater.inflate(R.layout.article_fragment, container, false);
		articleWebView = (WebView) view.findViewById(R.id.article_webvew);
		context = inflater.getContext();
		articleWebView.getSettings().setJavaScriptEnabled(true);
		articleWebView.getSettings().setDatabaseEnabled(true);

		articleWebView.getSettings().setDomStorageEnabled(true);
		// The folder name joins "database" with the package name.
		String dir = activity.getDir("database" + activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getPath();
		articleWebView.getSettings().setDatabasePath(dir);
		loadingView = view.findViewById(R.id.loading);
		loadingText = (TextView) loadingView.findViewById(R.id.loading_text);
		/**
		 * 新闻详情页面交互
		 */
		ArticleJsInterface js = new ArticleJsInterface();
		// Page scripts reach this object as "loadhtml"; its class body adds no members, so any
		// callable methods come from Entity.
		articleWebView.addJavascriptInterface(js, "loadhtml");

		articleWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
					long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants 5 * 1024 * 1024 = 5,242,880 bytes whenever a page database runs over its
				// quota, whatever estimatedSize asks for.
				quotaUpdater.updateQuota(5 * 1024 * 1024);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// item is assigned later in onCreateView, but that happens before handler can
				// start a load, so it is set when titles arrive.
				if (!item.title.equals(receivedTitle)) {
					receivedTitle = title;
				}
				super.onReceivedTitle(view, title);
			}
		});
		articleWebView.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// Hides the loading view as soon as the first resource loads rather than when the
				// page finishes.
				loadingView.setVisibility(View.GONE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		// The tags carry resId, e.g. resId 7 gives "7_load" and "7_wb".
		loadingText.setTag(resId + "_load");
		articleWebView.setTag(resId + "_wb");
		if (detailViewPager != null) {
			pagerCallback = detailViewPager.getPagerCallback();
		}

		item = (Listitem) getArguments().getSerializable("item");
		// A non-empty cached list for this resId replaces the argument item with its last entry,
		// e.g. index 2 of a three-item list.
		if (BaseArticleActivity.itemCache.get(resId + "") != null
				&& BaseArticleActivity.itemCache.get(resId + "").size() > 0) {
			item = BaseArticleActivity.itemCache.get(resId + "").get(BaseArticleActivity.itemCache.get(resId + "").size() - 1);
		}
		articleWebView.scrollTo(0, 0);

		loadingText.setVisibility(View.VISIBLE);
		// Only the stored value "night" gives a black page with white loading text; any other or
		// missing value gives the reverse.
		if ("night".equals(PrefsHelper.get(PrefsHelper.themeKey))) {
			articleWebView.setBackgroundColor(context.getResources().getColor(android.R.color.black));
			loadingText.setTextColor(context.getResources().getColor(android.R.color.white));
		} else {
			articleWebView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			loadingText.setTextColor(context.getResources().getColor(android.R.color.black));
		}

		loadDate = new Date();
		DatabaseHelper dataBase = DatabaseHelper.getInstance();

		String[] selectionArgs = new String[] { item.n_mark };
		// quotes are doubled so the mark cannot break out of the SQL literal
		long count = dataBase.count("readitem", "n_mark='" + String.valueOf(item.n_mark).replace("'", "''") + "'");// 该id已读
		// A positive count leaves the WebView unloaded; only a mark with no readitem row reaches
		// the load below.
		if (count > 0) {
		} else {
			// The worker thread only posts a message; handler was built with the constructing
			// thread's Looper, so loadUrl runs there instead of on this thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						handler.sendEmptyMessage(1001);
					} catch (Exception e) {
						handler.sendEmptyMessage(1004);
						e.printStackTrace();
					}
				};
			}).start();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The isInstance check guards the cast, and the listener is attached only while a network
		// is available.
		if (View.OnClickListener.class.isInstance(getActivity()) && ToastUtil.isNetworkAvailable()) {
			articleWebView.setOnClickListener((View.OnClickListener) getActivity());
		}

	}

	public final class ArticleJsInterface extends Entity {



	}
	
	public String shareText = "";
	public Map<String, String> params = new HashMap<String, String>();

	// Message codes: 1001 loads the detail page, 1004 shows a service-error toast, and 10014
	// builds the share text from msg.obj and reports it.
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10014: {
				// With title "A" and obj "u" the text becomes "  A u", with two leading spaces.
				shareText = "  " + item.title + " " + msg.obj;
				ReadStats.report("readitem", item.n_mark, "shorturl", shareText);
				break;
			}

			case 1001: {
				System.err.println("----" + ApiUrls.infoApiUrl + "Detail?id=" + item.nid);
				// For nid 42 this loads infoApiUrl followed by "Detail?id=42".
				articleWebView.loadUrl(ApiUrls.infoApiUrl + "Detail?id=" + item.nid);
				break;
			}

			case 1004: {
				ToastUtil.show("服务异常请稍后...");
				break;

			}
			}
		}
	};
	String tokenSeed = "TOKEN_SEED_PLACEHOLDER";
	boolean ready = true;

	public void onPause() {
		super.onPause();

	}

	public void onDestroy() {
		super.onDestroy();
	}

	// Synchronized on the class, so calls from all instances run one at a time. A target SDK at or
	// below ECLAIR gets the boolean overload with true; newer targets get the no-argument one. Any
	// reflection failure falls back to dispatching a raw shift press.
	public synchronized static void pressShiftKey(WebView v) {
		try {
			shiftHeld = true;
			// older targets expose emulateShiftHeld(boolean)
			if (v.getContext().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.ECLAIR) {
				java.lang.reflect.Method emulateShiftHeld = WebView.class.getMethod("emulateShiftHeld", new Class[] { boolean.class });
				emulateShiftHeld.invoke(v, new Object[] { true });
			} else {
				java.lang.reflect.Method emulateShiftHeld = WebView.class.getMethod("emulateShiftHeld");
				emulateShiftHeld.invoke(v);
			}
		} catch (Exception e) {
			dispatchShiftKeyEvent(v);
		}
	}

	private synchronized static void dispatchShiftKeyEvent(WebView v) {
		try {
			// No meta state; only a press is sent, never a release.
			KeyEvent shiftDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			shiftDown.dispatch(v);
		} catch (Exception e) {
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Build.VERSION.SDK is a string, so it is parsed before being compared with API level 14.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			MenuItem item = menu.add(1, 1, 0, "复制");
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					int itemId = menuItem.getItemId();
					switch (itemId) {
					case 1:
						pressShiftKey(articleWebView);
						break;
					}
					// Returning false leaves the click to the normal menu handling as well.
					return false;
				}
			});

		}

		MenuItem item = menu.add(1, 2, 0, "刷新");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				int itemId = menuItem.getItemId();
				switch (itemId) {
				case 2:
					DatabaseHelper dataBase = DatabaseHelper.getInstance();
					// With the readitem row gone, the next onCreateView counts zero for this mark
					// and loads the page again.
					dataBase.delete("readitem", "n_mark=?", new String[] { AraticleFragment.this.item.n_mark });
					try {
						articleWebView.clearCache(false);
						articleWebView.clearHistory();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Empty data blanks the WebView; this handler does not load the detail URL
					// again.
					articleWebView.loadData("", "", "");
					break;
				}
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);

	}
}
