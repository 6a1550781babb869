/*
 * Shows one article in a WebView, preferring an html copy stored in the "readitem" table and
 * loading the article URL from the network otherwise. refreshContent picks the current item (the
 * last entry of this resourceId's itemCache list, else the itemMap entry), then either loads the
 * stored html with loadDataWithBaseURL or asks the handler to load the remote page, registering
 * the device first on a background thread when no user setting exists. When a remote page
 * finishes, the WebViewClient runs script that hands the page's html back through the "loadhtml"
 * bridge, and showHTML stores it for the next visit. Finishing a "data:back," URL pops the cached
 * item list and reloads. A ReadTimer started on each load records when the fragment pauses or is
 * destroyed.
 */
package com.welneren.basefragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pt.app.ShareApplication;
import com.pt.apptime.ReadTimer;
import com.pt.baseui.BaseArticleActivity;
import com.pt.baseview.ImageDetailViewPager;
import com.pt.entity.Entity;
import com.pt.entity.Listitem;
import com.pt.loadimage.ToastUtil;
import com.pt.net.DatabaseHelper;
import com.pt.net.StartupTasks;
import com.pt.net.UrlConfig;
import com.pt.net2.ImageDownloader;
import com.pt.net2.ShortUrlFetcher;
import com.pt.net2.StatsReporter;
import com.pt.res.R;
import com.utils.AppConfig;
import com.utils.AppStorage;
import com.utils.JniUtils;
import com.utils.PrefsHelper;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment") 
 public class AraticleFragment extends Fragment {

	/**
	 * Static, so every instance sees the activity of whichever fragment inflated its view last.
	 */
	public static FragmentActivity activity;
	public PopupWindow popupWindow = null;
	public Listitem item;
	public Map<String, String> localImageMap = new HashMap<String, String>();
	public View loadingView;
	public WebView webView;
	/**
	 * Set when "data:back," finishes loading and cleared after the next remote page finishes.
	 */
	public boolean fromBack = false;

	/**
	 * Fed every touch from the WebView's touch listener; only onFling does any work of its own.
	 */
	public GestureDetector mGestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public void onLongPress(MotionEvent e) {
					super.onLongPress(e);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return super.onSingleTapConfirmed(e);
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return super.onDoubleTap(e);
				}

				@Override
				public boolean onFling(android.view.MotionEvent e1,
						android.view.MotionEvent e2, float velocityX,
						float velocityY) {
					// Saves the scroll offset at the moment the fling is detected, keyed per
					// article, e.g. nid 42 gives "scroll_position42".
					PrefsHelper.put("scroll_position" + item.nid,
							webView.getScrollY());
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
	/**
	 * Static and possibly null; when null, every fragment acts as the current page in
	 * refreshContent.
	 */
	public static ImageDetailViewPager viewPager;
	public ReadTimer readTimer;
	public Date startTime;
	public ImageDetailViewPager.PageListener pageListener;
	public String pageTitle;
	public TextView loadingText;

	// JavaScript bridge exposed to the page as window.loadhtml
	public final class HtmlBridge extends Entity {
		// The loaded page hands its html here; it is kept as the article's offline copy
		@JavascriptInterface
		public void showHTML(String nMark, String html, int resourceId) {
			// JavaScript interface methods run off the UI thread. onPageFinished calls this only
			// after count finds no row for the item's n_mark. The resourceId argument is not
			// stored.
			ContentValues values = new ContentValues();
			values.put("n_mark", nMark);
			values.put("htmltext", html);
			DatabaseHelper.getInstance().insert("readitem", values);
		}
	}

	/**
	 * Read from the "resId" argument, or -1 when there are no arguments. It is used as a string
	 * key into itemCache, as a key into itemMap, and compared with the pager's current item.
	 */
	public int resourceId;
	public Context context;


	static boolean shiftHeldEmulated = false;

	boolean pageLoadEnabled = true;

	// Starts text selection on old WebViews through the hidden emulateShiftHeld method
	public synchronized static void emulateShiftKey(WebView webView) {
		try {
			shiftHeldEmulated = true;
			// Apps targeting Eclair or lower get the boolean overload called with false; newer
			// targets get the no-argument method. Any reflection failure falls through to a
			// synthetic shift key press.
			if (webView.getContext().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.ECLAIR) {
				Method method = WebView.class.getMethod("emulateShiftHeld",
						new Class[] { boolean.class });
				method.invoke(webView, new Object[] { false });
			} else {
				Method method = WebView.class.getMethod("emulateShiftHeld");
				method.invoke(webView);
			}
		} catch (Exception e) {
			dispatchShiftKey(webView);
		}

	}

	private synchronized static void dispatchShiftKey(WebView webView) {
		try {
			// Action 0 is ACTION_DOWN, so this sends a left-shift key-down with zero timestamps
			// straight to the WebView. Failures are swallowed.
			new KeyEvent(0, 0, 0,
					KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0)
					.dispatch(webView );

		} catch (Exception e1) {
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceId = getArguments() != null ? getArguments().getInt("resId") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assumes the inflater's context is a FragmentActivity; any other context throws
		// ClassCastException here.
		activity = (FragmentActivity) inflater.getContext();
		View root = inflater.inflate(R.layout.article_fragment,
				container, false);
		webView = (WebView) root.findViewById(R.id.web_view);
		webView.setVisibility(View.VISIBLE);
		context =inflater.getContext();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// DATABASES
		String databasePath = activity.getDir("database"+activity.getApplicationContext().getPackageName(), 
				Context.MODE_PRIVATE).getPath(); 
		webView.getSettings().setDatabasePath(databasePath); 

		loadingView=root.findViewById(R.id.loading_view);
		loadingText=(TextView) loadingView.findViewById(R.id.loading_text);
		HtmlBridge bridge = new HtmlBridge();
        // Registered before any page loads so the javascript: call in onPageFinished can reach
        // window.loadhtml.
        webView.addJavascriptInterface(bridge, "loadhtml");
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false lets the WebView still scroll and handle taps; the detector only
				// observes.
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, 
			            long estimatedDatabaseSize, long totalQuota, 
			            WebStorage.QuotaUpdater quotaUpdater) { 
			    // Grants 5 * 1024 * 1024 = 5,242,880 bytes whatever size the page asked for.
			    quotaUpdater.updateQuota(5 * 1024 * 1024); 

			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
                if (!item.title.equals(pageTitle)){
                    // pageTitle later becomes the caption in showImageDialog.
                    pageTitle = title;
                }
				super.onReceivedTitle(view, title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself. Only URLs that
				// match no branch below are left to the WebView.
				boolean handled = true;
				isEnabled();
                if (url.endsWith(".jpg") || url.endsWith(".png")) {
					showImageDialog(url,pageTitle);
                } else {
                    if (url.startsWith("file")){
                        url=url.replace("file://", UrlConfig.baseUrl);
                    }
                    if (url.endsWith(".mp3")) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        Uri uri = Uri.parse(url);
						intent.setDataAndType(uri,
								"audio/mp3");
                        startActivity(intent);
                    } else if (url.endsWith(".mp4")) {
						// mp4 links open in an external player through ACTION_VIEW with the
						// video/mp4 type.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Uri uri = Uri.parse(url);
						intent.setType("video/mp4");
						intent.setDataAndType(uri,
								"video/mp4");
						startActivity(intent);
					}else if (url.startsWith("http")) {
                        Intent intent = new Intent();
                        // http links start the activity matching the action string in the
                        // browser_action resource, with the link in the "url" extra, instead of
                        // loading in this WebView.
                        intent.setAction(context.getResources().getString(R.string.browser_action));
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else handled = false;
                }
				return handled;
			}

			@Override
			public void onLoadResource(WebView view, final String url) {
				if (url.startsWith("file")){
					// Any local resource means the page is rendering, so the loading view is
					// hidden.
					loadingView.setVisibility(View.GONE);
				}else {
					if (url.endsWith("png") || url.endsWith("jpg")) {
						loadingView.setVisibility(View.GONE);
						final String hashName = AppStorage.hashName(url);
						localImageMap.put(url.replace(UrlConfig.baseUrl, "").
											replaceAll("file://", ""),
											"file://"+AppStorage.imageDir +
									  "image/"+hashName);
						
						// download the image unless it is already cached
						Thread t = new Thread() {

							public void run() {
								try {
									// Each image gets its own thread so the network call stays off
									// the UI thread. The download is skipped when the hashed file
									// already exists, and errors are only printed.
									if (!AppStorage.exists("image/"+hashName)){
									ImageDownloader.loadImage(url,
											null);
                           	  }
									
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						};
						t.start();

					}
					// super is reached only for non-file URLs.
					super.onLoadResource(view, url);
				}

			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);
				if (ShareApplication.debug){
					System.out.println(url);
				}
				// Pops one item off this resourceId's list. For example, [A,B,C] becomes [A,B] and
				// shows B, while [A] becomes [] and falls back to the itemMap entry. The content
				// is then reloaded with fromBack set.
				if (url.equals("data:back,")) {
					ArrayList<Listitem> itemList = BaseArticleActivity.itemCache
							.get("" + resourceId);
					if (itemList != null && itemList.size() > 0) {
						itemList.remove(itemList.size()-1);
						if (itemList.size()>0) {
							item = itemList.get(itemList.size() - 1);
						}else {
							item =ShareApplication.itemMap.get(resourceId);
						}
					}
					loadingView.setVisibility(View.VISIBLE);
					fromBack = true;
					refreshContent();
				} else
					if (url.startsWith("data")) {
					loadingView.setVisibility(View.VISIBLE);
					refreshContent();
				}  else if (pageLoadEnabled){
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);
					// The error asset page is never saved. The saved html is the live DOM's inner
					// html wrapped in head tags.
					if (!"file:///android_asset/errorzh.html".equals(url)
	                    && webView != null) {
	                    // Only the loadUrl call below depends on this count check; the lines after
	                    // it run for every page reaching this branch.
	                    long count=DatabaseHelper.getInstance().count("readitem", "n_mark='"+String.valueOf(item.n_mark).replace("'", "''")+"'");
	                	if (count<=0)
						webView.loadUrl("javascript:window.loadhtml.showHTML('"+
	                item.n_mark +"', '<head>'+"+
							"document.getElementsByTagName('html')[0].innerHTML"+
	             "+'</head>',"+resourceId+");");
						webView.postInvalidate();
						// Must run after the page has loaded, because it calls the page's
						// nightMode() or dayMode() functions.
						applyTheme();
						unusedHook();
						if (fromBack) {
							fromBack = false;
						}
						
					}
				}
			}
		});
		
		// Tags are built from resourceId, e.g. 3 gives "3_load" and "3_wb".
		loadingText.setTag(resourceId+"_load");
		webView.setTag(resourceId+"_wb");
		if (viewPager != null)
			pageListener = viewPager.getListener();
		// Initial item only; refreshContent replaces it with the last entry of the itemCache list
		// when that list is non-empty.
		item = ShareApplication.itemMap.get(resourceId);
		refreshContent();
		return root;
	}


	/**
	 * Sets native colors and then calls a script function that the loaded page must define.
	 */
	public final void applyTheme() {
		if ("night".equals(PrefsHelper.get(PrefsHelper.MODE_KEY))) {// black theme

			webView.setBackgroundColor(context.getResources()
					.getColor(android.R.color.black));
			loadingText.setTextColor(context.getResources()
					.getColor(android.R.color.white));
			webView.loadUrl("javascript:nightMode()");
		} else {

			webView.setBackgroundColor(context.getResources()
					.getColor(android.R.color.white));
			loadingText.setTextColor(context.getResources()
					.getColor(android.R.color.black));
			webView.loadUrl("javascript:dayMode()");
		}
	
	}
	/**
	 * Shows the dialog at once and loads the image into it afterwards; tapping the image closes
	 * it. Relative URLs get baseUrl prepended, and the title appears only when the
	 * show_image_title resource is true.
	 */
	public final void showImageDialog(String url,String pageTitle) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View imgViewLayout = inflater.inflate(R.layout.image_dialog,
				null);
		ImageView imgView = (ImageView) imgViewLayout
				.findViewById(R.id.dialog_image);
		TextView imgTitle = (TextView) imgViewLayout
				.findViewById(R.id.dialog_title);
		final Dialog imgDialog = new Dialog(context, R.style.image_dialog);
		imgDialog.setContentView(imgViewLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgDialog.dismiss();

			}
		});
		imgDialog.show();
		if (!url.startsWith("http")){
			url = UrlConfig.baseUrl+url;
		}
		if (getResources().getBoolean(R.bool.show_image_title)){
			imgTitle.setText(pageTitle);
			imgTitle.setVisibility(View.VISIBLE);
		}
		ShareApplication.imageLoader.loadImage(url, imgView);
	}
	public static boolean isEnabled() {
		return false;
	}


	public final void refreshContent() {

		// The list works as a stack of visited items. For example, itemCache "5" holding [A,B]
		// shows B.
		if (BaseArticleActivity.itemCache.get("" + resourceId)!=null&&
				BaseArticleActivity.itemCache.get(""+ resourceId).size()>0){
			item = BaseArticleActivity.itemCache.get("" + resourceId)
                    	.get(BaseArticleActivity.itemCache.get("" + resourceId).size() - 1);
		}
		// Resets scroll so a newly loaded article starts at the top.
		webView.scrollTo(0, 0);
		if (viewPager == null || viewPager.getCurrentItem() == resourceId) {
			if (activity instanceof ImageDetailViewPager.PageActivity) {
				FragmentActivity pageActivity = activity;
				Listitem currentItem = item;
			}
		}
		loadingText.setVisibility(View.VISIBLE);
		// Same colors as applyTheme but without the script call, since no page is loaded yet to
		// receive it.
		if ("night".equals(PrefsHelper.get(PrefsHelper.MODE_KEY))) {// black theme

			webView.setBackgroundColor(context.getResources()
					.getColor(android.R.color.black));
			loadingText.setTextColor(context.getResources()
					.getColor(android.R.color.white));

		} else {

			webView.setBackgroundColor(context.getResources()
					.getColor(android.R.color.white));
			loadingText.setTextColor(context.getResources()
					.getColor(android.R.color.black));

		}
		// Shared with the handler so the network path's ReadTimer starts at this same moment.
		startTime = new Date();
		DatabaseHelper dbHelper=DatabaseHelper.getInstance();
		// Single quotes are doubled for the SQL literal, e.g. n_mark a'b gives n_mark='a''b'.
		String whereClause="n_mark='"+String.valueOf(item.n_mark).replace("'", "''")+"'";
		long count=dbHelper.count("readitem", whereClause);
        if (count>0){
            String [] shortUrlArgs={ item.n_mark };
			shortUrl = dbHelper.queryField("readitem","shorturl","n_mark=?",shortUrlArgs);
            // The text "null" counts as missing as well as empty. The handler's 10014 case builds
            // shortUrl from msg.obj.
            if (TextUtils.isEmpty(shortUrl) || "null".equals(shortUrl)){
                try {
                    ShortUrlFetcher.fetchShortUrl(item.nid, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String [] htmlArgs={ item.n_mark };
			String htmltext = dbHelper.queryField("readitem","htmltext","n_mark=?",htmlArgs);
            // The base URL carries the reader settings, e.g. fontsize "2" and mode "night" give
            // baseUrl + "?&fontsize=2&mode=night&". Relative links in the stored html also resolve
            // against it.
            webView.loadDataWithBaseURL(UrlConfig.baseUrl + "?&fontsize="
                    + PrefsHelper.get("p_text_setting") + "&mode="
                    + PrefsHelper.get(PrefsHelper.MODE_KEY) + "&",
                                        htmltext, "text/html", "utf-8", null);
            // Only the fragment whose resourceId is the pager's current item reports the read.
            if (viewPager == null || viewPager.getCurrentItem() == resourceId) {
                StatsReporter.report("readitem", item.n_mark, "read", "true");
            }
            // Tagged "cache" here and "net" in the handler, so timings show where the article came
            // from.
            readTimer = new ReadTimer(startTime, "article", item.nid, "cache");
        } else{
        	// An empty user setting means the device must register first; message 1001 loads the
        	// article and 1004 reports failure.
        	if ("".equals(PrefsHelper.get("p_user_setting"))){
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					StartupTasks.registerDevice();
					handler.sendEmptyMessage(1001);



				} catch (Exception e) {
					handler.sendEmptyMessage(1004);
					e.printStackTrace();
				}

			}
		});
		t.start();
		}else{
                handler.sendEmptyMessage(1001);
            }
        }
		
	}
	String placeholderKey="YOUR_ENCRYPTION_KEY";

	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the fragment;
	 * background threads post here to touch the WebView.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1001:
				readTimer = new ReadTimer(startTime, "article", item.nid,
						"net");
				// Extra query parameters: uid, e, platform=a, pid, and the URL-encoded device
				// model.
				String addtional="&uid="+PrefsHelper.get("p_user_setting")+"&e="+JniUtils.a()+"&platform=a&pid="+AppConfig.pid+
						"&mobile="+URLEncoder.encode(Build.MODEL);
				if (ShareApplication.debug){
					System.out.println(context.getResources().getString(R.string.article_url)
						 + item.nid +"&fontsize="
					+ PrefsHelper.get("p_text_setting") + "&mode="
									+ PrefsHelper.get(PrefsHelper.MODE_KEY));
				}
				// The nid is appended straight after the article_url resource, so that string must
				// end where the id belongs.
				webView.loadUrl(context.getResources().getString(R.string.article_url)
						 + item.nid +"&fontsize="
				+ PrefsHelper.get("p_text_setting") + "&mode="
								+ PrefsHelper.get(PrefsHelper.MODE_KEY) + addtional);
				break;
			case 1004:
				ToastUtil.showToast("\u670d\u52a1\u5f02\u5e38\u8bf7\u7a0d\u540e..."); 
				break;
            case 10014:
                // Two spaces, the title, a space, then msg.obj, and the result is also sent to
                // StatsReporter.
                shortUrl = "  "+item.title+" "+msg.obj;
                StatsReporter.report("readitem",item.n_mark, "shorturl", shortUrl);
				break;
			}
		}
	};
	public String shortUrl ="";
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // The activity gets WebView clicks only if it implements OnClickListener and
	        // ToastUtil.isClickEnabled() returns true.
	        if (View.OnClickListener.class.isInstance(getActivity())  ) {
	           if (ToastUtil.isClickEnabled())
	            webView.setOnClickListener((View.OnClickListener) getActivity());
	        }
	    }
	    
	     @Override
	     public void onPause() {
	        super.onPause();
	        // Pause records "1" and destroy records "0" for the current item. Both need a timer,
	        // which either load path creates.
	        if (readTimer != null)
				readTimer.record(new Date(), item.nid, "1");
	    }
	    @Override
	    public void onDestroy() {
			super.onDestroy();
			if (readTimer != null)
			readTimer.record(new Date(), item.nid, "0");
	    }
	    public static void unusedHook(){
	    }

	@Override
	public void onCreateOptionsMenu(Menu menu,
									MenuInflater inflater) {
		// Build.VERSION.SDK is a string, so it is parsed. Below Ice Cream Sandwich, menu item 1
		// starts text selection through emulateShiftKey.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menu.add(Menu.FIRST, 1, 0, "\u590d\u5236").setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == 1) {
								emulateShiftKey(webView);
							}
							return false;
						}
					});
		}
		menu.add(Menu.FIRST, 2, 0, "\u5237\u65b0").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == 2) {
            				// Deleting the row forces refreshContent to fetch from the network.
            				// The empty loadData below finishes as a data: URL, which triggers
            				// that reload in onPageFinished.
            				DatabaseHelper dbHelper=DatabaseHelper.getInstance();
							String whereClause="n_mark=?";
                        	// The qualifier is needed because the listener's parameter named item
                        	// hides the field.
                        	String[] whereArgs= new String[] { AraticleFragment.this.item.n_mark };
            	            dbHelper.delete("readitem",whereClause,whereArgs );
							
							try {
							webView.clearCache(false); 
							webView.clearHistory();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
								webView.loadData("", "", "");

						}
						return false;
					}

				});
		super.onCreateOptionsMenu(menu, inflater);
	}
}
