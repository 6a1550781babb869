/*
 * Drives the news screens end to end under Robolectric against the server model reached through
 * AppTestSupport. Each test stores a login and starts MainActivity or a publishing form, then
 * clicks through it. It waits with idle or idleUntil for background work, then asserts on views,
 * on the local DatabaseHelper tables and on the School state behind the server. The helpers find
 * views by text, read tab labels and list rows, and fake gallery picks, camera shots and pull
 * gestures. School state is only read while holding the School object's lock.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.get;
import static com.welneren.project_jsnh.AppTestSupport.idle;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.mediaImage;
import static com.welneren.project_jsnh.AppTestSupport.post;
import static com.welneren.project_jsnh.AppTestSupport.school;
import static com.welneren.project_jsnh.AppTestSupport.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pt.baseview.XListView;
import com.pt.entity.Listitem;
import com.pt.entity.part;
import com.pt.net.DatabaseHelper;
import com.utils.PrefsHelper;
import com.welneren.basefragment.LoadMoreListFragment;
import com.welneren.project_jsnh.fragment.ZX_ListFragment;
import com.welneren.project_jsnh.fragment.ZX_PartFragment;
import com.welneren.util.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** News: sections at start, the news tab, subscriptions, article lists, reading, publishing, my publications. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
	/**
	 * Activities are started through this rule, so a test can drop them all with closeAll and
	 * start again under another login.
	 */
	@Rule
	public final AppTestSupport.Screens screens = new AppTestSupport.Screens();

	/** MainActivity after its PartListTask has filled part_list. */
	private ActivityController<MainActivity> startMain(String phone) throws Exception {
		// The account is stored before the activity starts, so the first screen already runs as
		// it.
		storeLogin(phone);
		ActivityController<MainActivity> c = screens.start(MainActivity.class, null);
		// The wait ends only when exactly four rows of type zx are in part_list; if the load wrote
		// any other number, the wait would not end.
		idleUntil(() -> DatabaseHelper.getInstance().count("part_list", "part_type='zx'") == 4);
		return c;
	}

	/** The activity the screen started last, built and shown. */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
		// next start. The class check fails early if the screen opened something else.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The started intent is passed on so the new activity gets the extras its caller set.
		return screens.start(cls, intent).get();
	}

	/** The first view under root that shows this text. */
	private static View find(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any view whose text contains the given text, ignoring case, so
		// the first match in traversal order wins.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty())
			throw new AssertionError("nothing shows " + text);
		return found.get(0);
	}

	private static List<String> tabNames(ZX_PartFragment news) {
		List<String> names = new ArrayList<>();
		// The tab strip is reached through the subscribe button's parent, and every TextView with
		// id text in that group counts as a tab label.
		ViewGroup tabs = (ViewGroup) news.getView().findViewById(R.id.dingyue_btn).getParent();
		collect(tabs, R.id.text, names);
		return names;
	}

	/**
	 * Depth-first and pre-order, so the labels come out in layout order.
	 */
	private static void collect(View v, int id, List<String> out) {
		if (v.getId() == id && v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	private static ZX_PartFragment newsTab(MainActivity main) {
		main.part3Button.performClick();
		idle();
		// The cast fails if the click put some other fragment into R.id.content.
		return (ZX_PartFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static ZX_ListFragment shownList(ZX_PartFragment news) {
		// The child manager can hold one list per tab. Detached ones belong to hidden tabs, so the
		// first attached list is the visible one; null when none is attached.
		for (Fragment f : news.getChildFragmentManager().getFragments())
			if (f instanceof ZX_ListFragment && !f.isDetached())
				return (ZX_ListFragment) f;
		return null;
	}

	private static List<String> rowTitles(LoadMoreListFragment<?> list) {
		List<String> titles = new ArrayList<>();
		// The adapter count includes the footer row, which footer reads at the last position.
		// Items that are not a Listitem are skipped, so only article titles are returned.
		for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
			Object o = list.listView.getAdapter().getItem(i);
			if (o instanceof Listitem)
				titles.add(((Listitem) o).title);
		}
		return titles;
	}

	private static View row(LoadMoreListFragment<?> list, String title) {
		for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
			Object o = list.listView.getAdapter().getItem(i);
			if (o instanceof Listitem && title.equals(((Listitem) o).title))
				return list.listView.getAdapter().getView(i, null, list.listView);
		}
		throw new AssertionError("no row " + title);
	}

	private static int infoCount() {
		// The size is read under the School object's lock, the same lock the other School checks
		// take.
		synchronized (school()) {
			return school().infos.size();
		}
	}

	/** Publishes an article through the stand-in as the school's OA user. */
	private static void publishAsSchool(int section, String title) throws Exception {
		// The same text fills title, content and introduce, and filesid is empty, so the article
		// carries no pictures.
		post("/APIInformation/CreateInformation", "13800000006", "106", "title", title, "content", title,
				"introduce", title, "sectionid", String.valueOf(section), "ispublic", "1", "filesid", "");
	}

	private static boolean subscribed(int userId, int section) {
		synchronized (school()) {
			School s = school();
			// The user is looked up by id, and the check passes when that user's subscriptions
			// hold the section id.
			return s.subscriptions(s.user(userId)).contains(section);
		}
	}

	@Test
	public void startLoadsTheSectionsIntoPartList() throws Exception {
		startMain("13800000004");
		// The query reads at most 100 rows of type zx.
		List<part> parts = DatabaseHelper.getInstance().query("part_list", part.class, "part_type='zx'", 0, 100);
		List<String> rows = new ArrayList<>();
		for (part p : parts)
			rows.add(p.part_sa + p.part_name + p.part_choise);
		assertEquals(Arrays.asList("1学校新闻1", "2通知公告1", "3班级动态0", "4家教园地0"), rows);
	}

	@Test
	public void newsTabShowsSubscribedSectionsAsTabsAndHidesPublishForParents() throws Exception {
		MainActivity main = startMain("13800000003").get();
		ZX_PartFragment news = newsTab(main);
		// Only the subscribed sections become tabs, in layout order.
		assertEquals(Arrays.asList("学校新闻", "通知公告"), tabNames(news));
		TextView first = (TextView) find(news.getView(), "学校新闻"), second = (TextView) find(news.getView(), "通知公告");
		// The selected tab's label has colour 0xffff4444 and the others are black. The first tab
		// starts selected, and its list has listType "1".
		assertEquals(0xffff4444, first.getCurrentTextColor());
		assertEquals(Color.BLACK, second.getCurrentTextColor());
		assertEquals("1", shownList(news).listType);
		assertEquals(View.VISIBLE, news.getView().findViewById(R.id.fabu_btn).getVisibility());

		((View) second.getParent()).performClick();
		idle();
		assertEquals(Color.BLACK, first.getCurrentTextColor());
		assertEquals(0xffff4444, second.getCurrentTextColor());
		assertEquals("2", shownList(news).listType);
		// the marker sits under the selected tab
		View selected = (View) second.getParent();
		// The marker is the strip's second child, and the tab sits inside a container that is also
		// in the strip. With the container at left L and the tab at x inside it, the marker's left
		// must be L + x and its width the tab's width.
		ViewGroup strip = (ViewGroup) selected.getParent().getParent();
		View marker = strip.getChildAt(1);
		assertEquals(((View) selected.getParent()).getLeft() + selected.getLeft(), marker.getLeft());
		assertEquals(selected.getWidth(), marker.getWidth());

		// After all screens close, a second account is started, and for it the publish button is
		// GONE.
		screens.closeAll();
		ZX_PartFragment parentNews = newsTab(startMain("13800000001").get());
		assertEquals(View.GONE, parentNews.getView().findViewById(R.id.fabu_btn).getVisibility());
	}

	@Test
	public void subscribeAndUnsubscribeChangeTheServerTableAndTabs() throws Exception {
		// The controller is kept so that main can be paused and resumed around the section screen;
		// the tab check at the end depends on that resume.
		ActivityController<MainActivity> mainController = startMain("13800000006");
		MainActivity main = mainController.get();
		ZX_PartFragment news = newsTab(main);
		news.getView().findViewById(R.id.dingyue_btn).performClick();
		// Pausing mimics main going behind the section screen that the click started.
		mainController.pause();
		ZX_PartActivity parts = next(main, ZX_PartActivity.class);
		// The wait lasts until all four section rows have been built from the load.
		idleUntil(() -> parts.sectionContainer.getChildCount() == 4);

		// Rows are found by label; the clickable row is the label's parent and holds the choice
		// flag.
		View classNews = (View) find(parts.sectionContainer, "班级动态").getParent();
		assertEquals(View.GONE, classNews.findViewById(R.id.choise_flag).getVisibility());
		classNews.performClick();
		// The flag changes only after the subscribe call finishes, so the test waits for it before
		// checking the server table.
		idleUntil(() -> classNews.findViewById(R.id.choise_flag).getVisibility() == View.VISIBLE);
		assertTrue(subscribed(106, 3));

		View notices = (View) find(parts.sectionContainer, "通知公告").getParent();
		notices.performClick();
		idleUntil(() -> notices.findViewById(R.id.choise_flag).getVisibility() == View.GONE);
		assertFalse(subscribed(106, 2));
		// Unsubscribing also sets section 2's local part_list row back to "0".
		assertEquals("0", DatabaseHelper.getInstance().queryField("part_list", "part_choise", "part_sa=?", new String[] { "2" }));

		// the last subscribed section stays
		View schoolNews = (View) find(parts.sectionContainer, "学校新闻").getParent();
		// With sections 1 and 2 gone, section 3 is the only subscription left.
		schoolNews.performClick();
		idleUntil(() -> schoolNews.findViewById(R.id.choise_flag).getVisibility() == View.GONE);
		classNews.performClick();
		// The refusal is a toast shown at once, and the server still lists section 3 afterwards.
		assertEquals("至少保留一个栏目", ShadowToast.getTextOfLatestToast());
		assertTrue(subscribed(106, 3));

		// Back finishes the section screen; resuming main then rebuilds the tabs from the
		// remaining subscription.
		parts.findViewById(R.id.back).performClick();
		assertTrue(parts.isFinishing());
		mainController.resume();
		idle();
		assertEquals(Arrays.asList("班级动态"), tabNames(news));
	}

	@Test
	public void articleListPagesByCursorRefreshesAndReloadsWhenTheTabComesBack() throws Exception {
		// Twenty articles go into section 2 before start, so the first page of that list is full
		// and loading more has older rows to fetch.
		for (int i = 1; i <= 20; i++)
			publishAsSchool(2, "通知" + i);
		MainActivity main = startMain("13800000002").get();
		ZX_PartFragment news = newsTab(main);
		ZX_ListFragment schoolNews = shownList(news);
		// The school news section already holds two articles before the test begins.
		idleUntil(() -> rowTitles(schoolNews).size() == 2);
		assertEquals(Arrays.asList("初一年级开学典礼暨表彰大会", "春季运动会圆满落幕"), rowTitles(schoolNews));
		View twoImages = row(schoolNews, "初一年级开学典礼暨表彰大会");
		// A row with two pictures puts both into imagecontent and hides the single icon, while a
		// one-picture row shows the icon.
		assertEquals(2, ((ViewGroup) twoImages.findViewById(R.id.imagecontent)).getChildCount());
		assertEquals(View.GONE, twoImages.findViewById(R.id.listitem_icon).getVisibility());
		assertEquals(View.VISIBLE, row(schoolNews, "春季运动会圆满落幕").findViewById(R.id.listitem_icon).getVisibility());

		((View) find(news.getView(), "通知公告").getParent()).performClick();
		idle();
		ZX_ListFragment notices = shownList(news);
		// The first page holds 20 rows, newest first, so the last article published comes first.
		idleUntil(() -> rowTitles(notices).size() == 20);
		assertEquals("通知20", rowTitles(notices).get(0));
		View plain = row(notices, "通知20");
		// An article with no files shows neither the icon nor the image strip.
		assertEquals(View.GONE, plain.findViewById(R.id.listitem_icon).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.imagecontent).getVisibility());

		// load more: the page after the last id, then an empty page
		TextView more = (TextView) find(footer(notices.listView), "加载更多");
		more.performClick();
		// Paging asks for the rows after the last id shown, which adds the section's two older
		// articles: 20 + 2 = 22.
		idleUntil(() -> rowTitles(notices).size() == 22);
		assertEquals(Arrays.asList("期中考试安排", "关于五一假期安排的通知"), rowTitles(notices).subList(20, 22));
		more.performClick();
		// The second request returns an empty page. The footer goes back to its label, and the
		// count stays at 22.
		idleUntil(() -> "加载更多".equals(more.getText().toString()));
		assertEquals(22, rowTitles(notices).size());

		// pull to refresh
		publishAsSchool(2, "新通知");
		// After a refresh the first page replaces the list: the new article is on top, and the
		// count drops back to the page size of 20 out of 23.
		pull(notices.listView);
		idleUntil(() -> "新通知".equals(rowTitles(notices).get(0)));
		assertEquals(20, rowTitles(notices).size());

		// coming back to the news tab reloads the shown list
		publishAsSchool(2, "再一条通知");
		// Switching to another tab and back must reload the shown list. The wait also covers the
		// moment when the list view is not yet rebuilt.
		main.part4Button.performClick();
		idle();
		main.part3Button.performClick();
		idleUntil(() -> shownList(news).listView != null && !rowTitles(shownList(news)).isEmpty()
				&& "再一条通知".equals(rowTitles(shownList(news)).get(0)));
	}

	private static View footer(XListView list) {
		// The last adapter position holds the load-more footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static void pull(XListView list) {
		// All events share one timestamp. The finger goes down at y 10, moves in eight 50-pixel
		// steps to 410, and lifts there, a 400-pixel downward drag.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 410; y += 50)
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	@Test
	public void tappingARowOpensTheArticlePage() throws Exception {
		MainActivity main = startMain("13800000007").get();
		ZX_PartFragment news = newsTab(main);
		ZX_ListFragment list = shownList(news);
		idleUntil(() -> rowTitles(list).size() == 2);
		// Adapter positions count the header views first, so the title's index plus the header
		// count gives the row's position, which is also passed as its id.
		int position = rowTitles(list).indexOf("春季运动会圆满落幕") + list.listView.getHeaderViewsCount();
		list.listView.performItemClick(list.listView.getAdapter().getView(position, null, list.listView), position, position);
		ArticleActivity article = next(main, ArticleActivity.class);
		WebView web = (WebView) article.findViewById(R.id.article_webvew);
		// The test waits until the article screen has handed the web view a URL.
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(ApiUrls.infoApiUrl + "Detail?id=1", url);
		// get fetches the same page from the server to check that it shows the title.
		assertTrue(get(url).contains("春季运动会圆满落幕"));
		View loading = article.findViewById(R.id.loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Robolectric's web view loads nothing, so the client callback is called by hand, and it
		// must hide the loading view.
		shadowOf(web).getWebViewClient().onLoadResource(web, url);
		assertEquals(View.GONE, loading.getVisibility());
	}

	/** A picture file, as the camera or the gallery leaves one. */
	private static File picture(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A 40 by 30 bitmap filled with one colour, so files with different colours differ. PNG
		// ignores the quality value of 100.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Picks file in the gallery. */
	private static void pickFromGallery(Activity form, int button, File file, int mediaId) {
		// The content URI is made for that media id and file path before the form asks for it.
		Uri uri = mediaImage(mediaId, file.getPath());
		form.findViewById(button).performClick();
		// The button must start ACTION_PICK for a result; the URI then comes back as the result's
		// data, as a gallery returns it.
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Takes a picture with the camera (null color: the shot is cancelled). */
	private static void shoot(Activity form, int button, Integer color) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
		form.findViewById(button).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The form keeps the capture path in PrefsHelper under "image". The file is written there
		// only for a successful shot, and the result carries no data intent.
		if (color != null)
			picture(new File(PrefsHelper.getString("image")), color);
		shadowOf(form).receiveResult(shot.intent, color != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	private static void fill(Activity form, String title, String summary, String content) {
		((EditText) form.findViewById(R.id.zx_relese_title)).setText(title);
		((EditText) form.findViewById(R.id.zx_relese_des)).setText(summary);
		((EditText) form.findViewById(R.id.zx_relese_content)).setText(content);
	}

	@Test
	public void publishingImagesWithCaptionsCreatesTheArticleAndKeepsItForMyPublications() throws Exception {
		MainActivity main = startMain("13800000002").get();
		// The publish button opens a section chooser; item 2 becomes the article's section 3 on
		// the server.
		newsTab(main).getView().findViewById(R.id.fabu_btn).performClick();
		AlertDialog sections = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("班级动态", shadowOf(sections).getItems()[2].toString());
		shadowOf(sections).clickOnItem(2);
		ZX_ReleaseActivity release = next(main, ZX_ReleaseActivity.class);
		release.findViewById(R.id.zx_release_mul_image).performClick();
		ZX_ReleseSingleTextActivity form = next(release, ZX_ReleseSingleTextActivity.class);

		File dir = new File(form.getFilesDir(), "gallery");
		pickFromGallery(form, R.id.select_img_mul_btn, picture(new File(dir, "playground.png"), Color.GREEN), 7);
		EditText caption = (EditText) form.findViewById(R.id.zx_relese_mulimage_content);
		caption.setText("操场");
		// Adding the second picture makes it the selected one, so the caption field now edits its
		// caption.
		shoot(form, R.id.photo_img_mul_btn, Color.BLUE);
		caption.setText("教室");
		// Tapping the first picture selects it again and loads its caption back into the field.
		form.imageContainer.getChildAt(0).performClick();
		assertEquals("操场", caption.getText().toString());
		assertEquals(2, form.imageContainer.getChildCount());
		caption.setText("操场东侧"); // typed into the selected picture, then 发布

		fill(form, "班级植树活动", "初一(1)班植树", "同学们种下了二十棵树。");
		// The new article is expected at index before in the value order of infos.
		int before = infoCount();
		form.findViewById(R.id.save).performClick();
		idleUntil(form::isFinishing);
		synchronized (school()) {
			School s = school();
			assertEquals(before + 1, s.infos.size());
			School.Info info = new ArrayList<>(s.infos.values()).get(before);
			assertEquals("班级植树活动", info.title);
			assertEquals(3, info.sectionId);
			// The author is the id of the account that is logged in.
			assertEquals(102, info.author);
			List<String> captions = new ArrayList<>();
			for (int id : info.files)
				captions.add(s.files.get(id).introduce);
			// The files' order is not relied on, so the captions are sorted before comparing.
			captions.sort(null);
			assertEquals(Arrays.asList("操场东侧", "教室"), captions);
		}
		// The published item is also kept locally in listitemfa, with show_type set to the
		// publishing user's id and other set to "2".
		List<Listitem> kept = DatabaseHelper.getInstance().query("listitemfa", Listitem.class, "show_type='102'", 0, 10);
		assertEquals(1, kept.size());
		assertEquals("班级植树活动", kept.get(0).title);
		assertEquals("2", kept.get(0).other);
	}

	/** One item as publishing keeps it in listitemfa. */
	private static void kept(String nid, String title, String owner) {
		// Rows are written straight into listitemfa, so the screen has items without publishing;
		// show_type carries the owner's id.
		Listitem item = new Listitem();
		item.nid = nid;
		item.title = title;
		item.des = title;
		item.u_date = "2024年03月01日09:30";
		item.other = "0";
		item.getMark();
		item.show_type = owner;
		DatabaseHelper.getInstance().insert(item, "listitemfa");
	}

	@Test
	public void myPublicationsListsTheUsersItemsAndDeletesTheTickedOnes() throws Exception {
		// storeLogin returns the user id, which becomes the owner of the first two rows.
		String me = storeLogin("13800000003");
		kept("2001", "我的第一条", me);
		kept("2002", "我的第二条", me);
		kept("2003", "别人的一条", "999");
		ZX_ReleaseActivity release = screens.start(ZX_ReleaseActivity.class, new Intent().putExtra("choise_part", "1")).get();
		release.findViewById(R.id.self_rel_save).performClick();
		ZX_Release_Self_Activity mine = next(release, ZX_Release_Self_Activity.class);
		// The list is the fragment tagged "article" on the my-publications screen.
		LoadMoreListFragment<?> list = (LoadMoreListFragment<?>) mine.getSupportFragmentManager().findFragmentByTag("article");
		idleUntil(() -> rowTitles(list).size() == 2);
		// Only the two rows owned by this user show, the later inserted first; the third row
		// belongs to another owner.
		assertEquals(Arrays.asList("我的第二条", "我的第一条"), rowTitles(list));
		View box = row(list, "我的第一条").findViewById(R.id.checkbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Ticking the row's checkbox and pressing the same button id on this screen deletes the
		// ticked rows.
		box.performClick();
		mine.findViewById(R.id.self_rel_save).performClick();
		idleUntil(() -> rowTitles(list).equals(Arrays.asList("我的第二条")));
		// Two rows remain: the one not ticked and the other owner's.
		assertEquals(2, DatabaseHelper.getInstance().count("listitemfa", null));
	}

	@Test
	public void publishNeedsTitleSummaryContentAndStopsWhenEveryUploadFails() throws Exception {
		String me = storeLogin("13800000003");
		ZX_ReleseSingleTextActivity form = screens.start(ZX_ReleseSingleTextActivity.class,
				new Intent().putExtra("choise_part", "1").putExtra("type", "3")).get();
		View save = form.findViewById(R.id.save);
		// The checks run in order: title, then summary, then content. Each empty field gives its
		// own toast, and save goes no further.
		save.performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		fill(form, "标题", "", "");
		save.performClick();
		assertEquals("摘要不能为空", ShadowToast.getTextOfLatestToast());
		fill(form, "标题", "摘要", "");
		save.performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		fill(form, "标题", "摘要", "内容");
		pickFromGallery(form, R.id.select_img_mul_btn, picture(new File(form.getFilesDir(), "a.png"), Color.RED), 8);

		int before = infoCount();
		// The paused executor holds AsyncTasks until runAll. This lets the user id change between
		// rounds: the uploads run under id 101, and the id is put back before the next tasks run.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		try {
			// the server refuses the uploads (an identity of another account), not the publishing
			PrefsHelper.putString("current_user_id_key", "101");
			save.performClick();
			tasks.runAll();
			PrefsHelper.putString("current_user_id_key", me);
			idle();
			tasks.runAll();
			idle();
		} finally {
			// The default executor is restored even if the block throws, so later tests are not
			// left paused.
			ShadowPausedAsyncTask.reset();
		}
		assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
		// After the failure the progress dialog is closed, no article is created and the form
		// stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before, infoCount());
		assertFalse(form.isFinishing());
	}

	/** A media store whose rows give the path before the id. */
	public static class PathFirstImages extends AppTestSupport.MediaImages {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return super.query(uri, projection != null ? projection : new String[] { "_data", "_id" }, selection, args, order);
		}
	}

	@Test
	public void singleImageIsReadByItsPathColumnAndAFailedUploadClosesTheProgress() throws Exception {
		storeLogin("13800000003");
		ZX_ReleseSingleTextActivity form = screens.start(ZX_ReleseSingleTextActivity.class,
				new Intent().putExtra("choise_part", "1").putExtra("type", "2")).get();
		String path = picture(new File(form.getFilesDir(), "b.png"), Color.RED).getPath();
		Uri uri = mediaImage(5, path);
		// The provider is set up under MediaStore.AUTHORITY, so the form's media query goes to
		// PathFirstImages.
		Robolectric.setupContentProvider(PathFirstImages.class, MediaStore.AUTHORITY);
		form.findViewById(R.id.select_img_btn).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		// The selected bitmap must be decoded from the path in the _data column.
		assertEquals(path, shadowOf(form.selectedBitmaps[0]).getCreatedFromPath());

		fill(form, "标题", "摘要", "内容");
		int before = infoCount();
		PrefsHelper.putString("current_user_id_key", "101"); // the server refuses the upload
		form.findViewById(R.id.save).performClick();
		// The test waits for the failure toast, then idles again so the progress dialog can be
		// dismissed.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before, infoCount());
	}

	@Test
	public void imagePickingSkipsACancelledShotRefusesRepeatsAndStopsAtTen() throws Exception {
		storeLogin("13800000003");
		ZX_ReleseSingleTextActivity form = screens.start(ZX_ReleseSingleTextActivity.class,
				new Intent().putExtra("choise_part", "1").putExtra("type", "3")).get();
		// A cancelled shot adds nothing to the container.
		shoot(form, R.id.photo_img_mul_btn, null);
		assertEquals(0, form.imageContainer.getChildCount());

		File file = picture(new File(form.getFilesDir(), "same.png"), Color.RED);
		pickFromGallery(form, R.id.select_img_mul_btn, file, 9);
		// The same file under the same media id is refused the second time, and the container
		// keeps one picture.
		pickFromGallery(form, R.id.select_img_mul_btn, file, 9);
		assertEquals("这个图片已经存在，不能重复添加", ShadowToast.getTextOfLatestToast());
		assertEquals(1, form.imageContainer.getChildCount());

		// Nine more shots, each a different red, bring the total to 10.
		for (int i = 0; i < 9; i++)
			shoot(form, R.id.photo_img_mul_btn, Color.rgb(20 * i, 0, 0));
		assertEquals(10, form.imageContainer.getChildCount());
		// At 10 pictures the pick button only shows a toast, and no activity is started for a
		// result.
		form.findViewById(R.id.select_img_mul_btn).performClick();
		assertEquals("一次最多添加10张图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivityForResult());
	}
}
