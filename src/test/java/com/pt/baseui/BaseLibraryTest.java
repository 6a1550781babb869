/*
 * Robolectric tests for the screens and helpers of the com.pt base library. Each test builds a
 * screen with Robolectric.buildActivity and drives it against the server reached through
 * AppTestSupport.server(). Network-bound work is awaited with AppTestSupport.idleUntil, which
 * takes a condition and a limit in milliseconds. Results are read from shadows (started activities
 * and services, toasts, dialogs, WebView loads and alarms) and from PrefsHelper and
 * DatabaseHelper. Tests that change shared server state put it back in a finally block, so later
 * tests see the default.
 */
package com.pt.baseui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pt.app.ShareApplication;
import com.pt.apptime.AppTimeStatisticsService;
import com.pt.entity.DataTransport;
import com.pt.entity.Listitem;
import com.pt.baseview.XListView;
import com.pt.net.DatabaseHelper;
import com.pt.net.UrlConfig;
import com.pt.net2.ImageDownloader;
import com.pt.net2.ShortUrlFetcher;
import com.pt.res.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.utils.PrefsHelper;
import com.welneren.basefragment.AraticleFragment;
import com.welneren.basefragment.BaseHomeFragment;
import com.welneren.project_jsnh.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** Issue 11: the com.pt base library's own screens, against the stand-in's framework service. */
@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

	@Test
	public void showWebInfoShowsThePageAndHandsMp3ToAPlayer() {
		// The page is on the test server, so the screen's load can be compared exactly with the
		// url extra.
		String page = AppTestSupport.server().url() + "/APIInformation/Detail?id=1";
		ShowWebInfo screen = Robolectric.buildActivity(ShowWebInfo.class,
				new Intent("com.pt.action.SHOW_WEB_INFO").putExtra("url", page)).setup().get();
		WebView web = screen.findViewById(R.id.web_view);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		String song = AppTestSupport.server().url() + "/a.mp3";
		// An .mp3 link is not loaded in the WebView. The client returns true, starts a viewer with
		// an audio type, and finishes the screen.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, song));
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("audio/mp3", player.getType());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstRunRegistersTheDeviceLoadsPartsAndOpensMain() {
		BaseInitAcitvity init = Robolectric.buildActivity(BaseInitAcitvity.class).setup().get();
		// The first run registers over the network; the test waits up to 8 s for the activity to
		// finish itself.
		AppTestSupport.idleUntil(init::isFinishing, 8000);
		// The stored user id must be 1000 followed by four digits.
		assertTrue(PrefsHelper.getString("p_user_setting").matches("1000\\d{4}"));
		assertTrue(PrefsHelper.getBoolean("p_push_setting", false));
		assertEquals("m", PrefsHelper.getString("p_text_setting"));
		// Exactly two parts are stored, one of them the school-notice part with the type, flag and
		// index checked in the next line.
		assertEquals(2, DatabaseHelper.getInstance().count("part_list", null));
		assertEquals(1, DatabaseHelper.getInstance().count("part_list", "part_name='校园通知' AND part_type='zx' AND part_sa='2' AND part_index=1"));
		Intent main = shadowOf(init).getNextStartedActivity();
		// The intent is resolved through the package manager, so an implicit intent to the main
		// screen also passes.
		assertEquals(BaseMainActivity.class.getName(),
				init.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		assertEquals(AppTimeStatisticsService.class.getName(), shadowOf(init).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mainScreenSchedulesTheReminderAndAsksBeforeLeaving() {
		BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The reminder alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);

		// Back is consumed and only asks; the activity keeps running until the positive button is
		// clicked.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出" + main.getString(R.string.app_name) + "吗？",
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		assertFalse(main.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect runs on the main looper, so the looper is idled before the finish is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Leaving also stops the statistics service that the first run started.
		assertEquals(AppTimeStatisticsService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void newerVersionIsOfferedWithItsDownload() {
		// The server offers version 2 against the app's 1, so the update dialog must appear;
		// finally restores 1 for the other tests.
		AppTestSupport.server().setVersion(2, "2.0");
		try {
			BaseMainActivity main = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
			AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().startsWith("发现新版本 2.0"));
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Accepting opens the server's download address for that version in a viewer.
			assertEquals("http://api.service.example/download/jsnh_2.apk", shadowOf(main).getNextStartedActivity().getDataString());
		} finally {
			AppTestSupport.server().setVersion(1, "1.0");
		}
	}

	@Test
	public void unknownArticleGetsNoShortUrlAndNoShare() throws Exception {
		BaseArticleActivity screen = Robolectric.buildActivity(BaseArticleActivity.class).setup().get();
		screen.item = article();
		// lastRequest is static, so it is cleared; otherwise a share from an earlier test could
		// satisfy the check.
		WXAPIFactory.lastRequest = null;
		// An id the server does not know: the handler must toast the failure text and send nothing
		// to WeChat.
		ShortUrlFetcher.fetchShortUrl("999", screen.handler);
		AppTestSupport.idleUntil(() -> "资源获取失败！".equals(ShadowToast.getTextOfLatestToast()), 8000);
		assertNull(WXAPIFactory.lastRequest);
	}

	@Test
	public void articleIsSharedToWeChatWithTheShortUrl() throws Exception {
		BaseArticleActivity screen = Robolectric.buildActivity(BaseArticleActivity.class).setup().get();
		screen.item = article();
		WXAPIFactory.lastRequest = null;
		// The known article id gets a short URL, and the handler then shares a webpage with that
		// URL, the article title and a thumbnail.
		ShortUrlFetcher.fetchShortUrl(screen.item.nid, screen.handler);
		AppTestSupport.idleUntil(() -> WXAPIFactory.lastRequest != null, 8000);
		SendMessageToWX.Req req = WXAPIFactory.lastRequest;
		assertEquals("http://share.example/s/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(screen.item.title, req.message.title);
		assertNotNull(req.message.thumbData);

		WXAPIFactory.lastRequest = null;
		// A message with what 10014 and a URL as obj is posted directly, without the fetch, and
		// the share must use exactly that URL.
		screen.handler.obtainMessage(10014, "https://share.example/s/2").sendToTarget();
		AppTestSupport.idleUntil(() -> WXAPIFactory.lastRequest != null, 8000);
		assertEquals("https://share.example/s/2", ((WXWebpageObject) WXAPIFactory.lastRequest.message.mediaObject).webpageUrl);
	}

	@Test
	public void articleReaderLoadsTheArticleAndShowsAnImageInItsDialog() {
		BaseArticleActivity screen = Robolectric.buildActivity(BaseArticleActivity.class).setup().get();
		// The fragment finds its article in ShareApplication.itemMap under its resId argument, so
		// both use 7.
		ShareApplication.itemMap.put(7, article());
		AraticleFragment reader = new AraticleFragment();
		Bundle args = new Bundle();
		args.putInt("resId", 7);
		reader.setArguments(args);
		// commitNow attaches the fragment at once, so its webView exists before the wait.
		screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commitNow();
		AppTestSupport.idleUntil(() -> shadowOf(reader.webView).getLastLoadedUrl() != null, 8000);
		String loaded = shadowOf(reader.webView).getLastLoadedUrl();
		// The URL is the configured article base, then the article id, then the font size, and it
		// must carry the registered user id.
		assertTrue(loaded, loaded.startsWith(screen.getString(R.string.article_url) + "1&fontsize="));
		assertTrue(loaded, loaded.matches(".*&uid=1000\\d{4}&.*"));
		assertEquals(View.VISIBLE, reader.webView.getVisibility());
		// The page is fetched from the server directly to check that it is the expected article.
		assertTrue(AppTestSupport.get(loaded).contains("<h2>春季运动会圆满落幕</h2>"));

		String image = AppTestSupport.server().url() + "/APIFile/Get?id=2&name=2.png";
		// An image link is intercepted and shown in a dialog; the image view fills once the
		// download arrives.
		assertTrue(shadowOf(reader.webView).getWebViewClient().shouldOverrideUrlLoading(reader.webView, image));
		ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image);
		AppTestSupport.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable, 8000);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title).getVisibility());

		// the page hands its html to the bridge; the next reading comes from that copy
		((AraticleFragment.HtmlBridge) shadowOf(reader.webView).getJavascriptInterface("loadhtml"))
				.showHTML(article().n_mark, "<head></head><body>开学典礼全文</body>", 7);
		// A second fragment for the same resId must show the html saved through the bridge with
		// loadDataWithBaseURL.
		AraticleFragment again = new AraticleFragment();
		again.setArguments(args);
		screen.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, again).commitNow();
		AppTestSupport.idleUntil(() -> shadowOf(again.webView).getLastLoadDataWithBaseURL() != null, 8000);
		assertTrue(shadowOf(again.webView).getLastLoadDataWithBaseURL().data.contains("开学典礼全文"));
	}

	@Test
	public void listPageShowsTheFirstPageThenTheNextAndKeepsThemByType() {
		School s = AppTestSupport.server().state();
		synchronized (s) {
			for (int i = 1; i <= 25; i++) { // articles of a type no other list shows
				School.Info in = new School.Info();
				in.id = 90000 + i;
				in.sectionId = 99;
				in.title = "列表" + i;
				in.time = "2024年05月01日10:00";
				s.infos.put(in.id, in);
			}
		}
		BaseArticleActivity screen = Robolectric.buildActivity(BaseArticleActivity.class).setup().get();
		BaseHomeFragment list = new BaseHomeFragment();
		// The list is bound to section 99 on the top-list URL before it is attached.
		list.setup("99", UrlConfig.topUrl);
		screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		XListView rows = list.listView;
		AppTestSupport.idleUntil(() -> rows.getCount() == 22, 8000); // header, 20 rows, footer
		// Position 1 is the first row after the header, and it holds the last article added.
		assertEquals("列表25", ((Listitem) rows.getItemAtPosition(1)).title);
		((ViewGroup) rows.getAdapter().getView(21, null, rows)).getChildAt(0).performClick(); // 加载更多
		// The second page adds the other 5 rows: 1 header + 25 rows + 1 footer = 27, and position
		// 25 holds the first article.
		AppTestSupport.idleUntil(() -> rows.getCount() == 27, 8000);
		assertEquals("列表1", ((Listitem) rows.getItemAtPosition(25)).title);
		// Each loaded page is kept as one listinfo record under its type, so two pages give two
		// records.
		assertEquals(2, DatabaseHelper.getInstance().count("listinfo", "listtype='99'"));
	}

	@Test
	public void firstRunThatCannotRegisterSaysSoAndCloses() {
		// a device without Wi-Fi: registering it throws
		((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
		// With the Wi-Fi service removed, registration fails. The screen toasts init_failed and
		// finishes without opening the main screen.
		BaseInitAcitvity init = Robolectric.buildActivity(BaseInitAcitvity.class).setup().get();
		AppTestSupport.idleUntil(init::isFinishing, 8000);
		assertEquals(init.getString(R.string.init_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(init).getNextStartedActivity());
	}

	@Test
	public void downloadedImageReachesTheCallersHandler() {
		String url = AppTestSupport.server().url() + "/APIFile/Get?id=2&name=2.png";
		List<Object> got = new ArrayList<>();
		// The handler runs on the main looper, so got fills only while idleUntil idles it.
		ImageDownloader.loadImage(url, new Handler(Looper.getMainLooper(), m -> got.add(m.obj)));
		AppTestSupport.idleUntil(() -> !got.isEmpty(), 8000);
		assertEquals(url, ((DataTransport) got.get(0)).url);
		assertNotNull(((DataTransport) got.get(0)).bit);
	}

	private static Listitem article() {
		Listitem item = new Listitem();
		// nid 1 is an article the server knows, unlike the 999 of the no-share test.
		item.nid = "1";
		item.title = "开学典礼";
		item.des = "新学期开学典礼";
		item.getMark();
		return item;
	}
}
