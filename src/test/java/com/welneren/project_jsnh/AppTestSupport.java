/*
 * Gives every Robolectric test one SchoolServer for the whole JVM, even though each sandbox loads
 * this class again. It writes the server's address into ServerUrl.json where the app reads it. It
 * also moves the paused main looper forward in step with real time until a condition holds. The
 * HTTP helpers sign form posts the way the app does and return the raw body; storeLogin builds on
 * post to fill the prefs, and signIn adds the ChatManager restore on top. Screens tears down the
 * activities a test started, and MediaImages is a content provider under the MediaStore authority
 * whose static rows the mediaImages helpers fill before use.
 */
package com.welneren.project_jsnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.utils.PrefsHelper;
import com.welneren.app.ChatManager;
import com.welneren.chat.util.ExternalStorage;
import com.welneren.chat.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.School;
import standin.SchoolServer;

/**
 * Test support: one stand-in school server for the whole test JVM, the app's ServerUrl.json
 * pointing at it (TestApplication writes it before the app starts, in every test), idling
 * the paused main looper until something has happened, and the ways in that all tests share
 * (signed posts to the stand-in, logging in, taps past the rapid-click guard, the media store).
 */
public final class AppTestSupport {
	/** How long a test waits for the app's background work and the stand-in's answers. */
	public static final long WAIT = 10_000;

	/**
	 * Each class loader has its own copy of this field; only the system loader's copy starts a
	 * server, and every sandbox copy ends up holding that same object.
	 */
	private static SchoolServer server;

	private AppTestSupport() {
	}

	/**
	 * The stand-in server, started on a free port the first time. Robolectric loads this class
	 * again in each sandbox; the JVM's own copy of it holds the one server (the surefire setting
	 * org.robolectric.packagesToNotAcquire=standin. keeps SchoolServer one class for all).
	 */
	public static synchronized SchoolServer server() {
		// The check and start happen under the class lock, so two callers in one loader never
		// start two servers.
		if (server == null) {
			ClassLoader jvm = ClassLoader.getSystemClassLoader();
			try {
				// In the system loader, port 0 lets the OS pick a free port. In a sandbox loader,
				// server() is called by reflection on the system loader's copy of this class,
				// which starts the server there once and returns it. The cast only works because
				// SchoolServer itself is loaded by a single loader.
				if (AppTestSupport.class.getClassLoader() == jvm) {
					server = SchoolServer.start(0);
				} else {
					server = (SchoolServer) Class.forName(AppTestSupport.class.getName(), true, jvm).getMethod("server").invoke(null);
				}
			} catch (Exception e) {
				// Any failure, reflective or in start, surfaces with its cause, and every later
				// call tries again because the field is still null.
				throw new IllegalStateException("stand-in school server not started", e);
			}
		}
		return server;
	}

	/**
	 * Writes {"ServerUrl":"<server url>"} where ApiUrls reads it, once per class loader: the
	 * StoragePaths root (kept from an earlier test) and this test's external storage, which
	 * StoragePaths.init moves the root to.
	 */
	public static void writeServerUrl() {
		byte[] json = ("{\"ServerUrl\":\"" + server().url() + "\"}").getBytes(StandardCharsets.UTF_8);
		// The first path is wherever StoragePaths points now, possibly an earlier test's
		// directory; the second is this test's external storage. Writing both means ApiUrls finds
		// the file before and after StoragePaths.init moves the root.
		File[] roots = {new File(StoragePaths.getRootPath()), ExternalStorage.getStorageFile("jsnh" + File.separator)};
		for (File root : roots) {
			// The result of mkdirs is ignored; if the directory cannot be made, the write below
			// throws and becomes an IllegalStateException.
			root.mkdirs();
			try {
				Files.write(new File(root, "ServerUrl.json").toPath(), json);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs the paused main looper until cond holds, letting the app's clock move on as far as the
	 * real one does (so postDelayed work and answers from background threads arrive); fails the
	 * test after timeoutMs.
	 */
	public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long last = System.nanoTime();
		long deadline = last + timeoutMs * 1_000_000L;
		// The condition is checked before any idling, so a condition that already holds returns at
		// once without touching the looper.
		while (!cond.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("not reached within " + timeoutMs + " ms");
			}
			try {
				// Real sleeps give background threads time to finish and post their results to the
				// main looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before failing, so the runner still sees the
				// interruption.
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
			long now = System.nanoTime();
			// The looper clock moves by exactly the real time since the previous step: a 23 ms
			// pass moves it 23 ms. A postDelayed of 500 ms therefore runs after about 500 ms of
			// real waiting, as it would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
	}

	public static void idleUntil(BooleanSupplier cond) {
		idleUntil(cond, WAIT);
	}

	/** Runs what is due on the paused main looper. */
	public static void idle() {
		// Only runs tasks due now; the clock does not move, so delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the latest toast says text. */
	public static void awaitToast(String text) {
		// Calling equals on text means a null latest toast, before any toast is shown, simply
		// keeps waiting.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The stand-in's school (lock it while reading or changing it). */
	public static School school() {
		// The same object is used as the lock, so callers wrap reads and changes in synchronized
		// (school()).
		return server().state();
	}

	/**
	 * A form post to the stand-in signed as login (password 123456) for identity userId ("": the
	 * account's first), as the app or another user's app sends it; answers the body.
	 */
	public static String post(String path, String login, String userId, String... kv) {
		// The timestamp comes from the app's own LoginActivity, so the signature is built from the
		// same timestamp format the app sends.
		String ts = LoginActivity.currentTimestamp();
		try {
			// The password field carries School.sign over the login, timestamp and password hash,
			// not the password itself. Login and userId go in unencoded, so they must already be
			// form-safe.
			StringBuilder body = new StringBuilder("username=" + login + "&timestamp=" + ts + "&userid=" + userId
					+ "&password=" + School.sign(login, ts, School.passwordHash("123456")));
			// kv holds name and value alternately, e.g. "a","1","b","2" adds &a=1&b=2. Only values
			// are URL-encoded, and an odd count throws on kv[i + 1].
			for (int i = 0; i < kv.length; i += 2)
				body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(server().url() + path).openConnection();
			// Turning output on makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// A non-2xx status makes getInputStream throw an IOException, which fails the test
			// through the AssertionError below.
			return get(c);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The page or file at that address, as text. */
	public static String get(String url) {
		try {
			return get((HttpURLConnection) new URL(url).openConnection());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String get(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			// The whole body is decoded as UTF-8, whatever charset the response declares.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Logs in (password 123456) as LoginActivity does for a one-identity account: the server's
	 * reply in the prefs. Answers the identity id.
	 */
	public static String storeLogin(String login) {
		// An empty userId asks the server for the account's first identity.
		String reply = post("/user/Login", login, "");
		try {
			JSONObject json = new JSONObject(reply);
			// Only the first identity is kept, which is why this suits one-identity accounts.
			JSONObject user = json.getJSONArray("users").getJSONObject(0);
			// These keys and values mirror what LoginActivity stores, so screens opened afterwards
			// find a logged-in user.
			PrefsHelper.put("current_user_detail_key", json.toString());
			PrefsHelper.put("companyphone", json.optString("companyphone"));
			PrefsHelper.put("current_user_key", user.toString());
			PrefsHelper.put("current_user_name_key", login);
			PrefsHelper.put("current_user_pwd_md5_key", School.passwordHash("123456"));
			PrefsHelper.put("current_user_id_key", user.getString("id"));
			return user.getString("id");
		} catch (JSONException e) {
			// The reply is the message, so a failure shows what the server actually sent.
			throw new AssertionError(reply, e);
		}
	}

	/** Signs in as the app does on a restart, with no main screen: storeLogin, then the chat layer restores the user. */
	public static void signIn(String login) {
		storeLogin(login);
		// destroy comes first, so getInstance builds a new manager that reads the prefs just
		// written instead of keeping an earlier test's user.
		ChatManager.destroy();
		ChatManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
		// Runs what init posted to the main looper before restoreUser reads its state.
		idle();
		assertTrue(ChatManager.restoreUser());
	}

	public static void enter(LoginActivity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.login_name_text)).setText(name);
		((EditText) login.findViewById(R.id.login_pwd_text)).setText(pwd);
	}

	/** Logs in through the login screen and answers the activity it opens. */
	public static Intent logIn(LoginActivity login, String name, String pwd) {
		enter(login, name, pwd);
		login.findViewById(R.id.login_btn).performClick();
		// peek leaves the intent queued; the get below takes it off and returns it.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs in through the login screen (password 123456) and starts the main screen it opens. */
	public static ActivityController<MainActivity> logInAs(String phone) {
		// A fresh LoginActivity is built, and the intent it starts carries its extras into
		// MainActivity; the login screen itself is left as it is.
		Intent next = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "123456");
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** Builds and shows the screen that from started last, which must be a type. */
	public static <T extends Activity> T openNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails on a different screen type; if nothing was started, next is null and this throws.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The screens a test starts; closeAll pauses, stops and destroys them (at the test's end, or to switch users). */
	public static class Screens extends ExternalResource {
		/**
		 * Order of start is kept, and closeAll tears down in that order.
		 */
		private final List<ActivityController<?>> started = new ArrayList<>();

		public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
			ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
			started.add(c);
			return c;
		}

		public void closeAll() {
			for (ActivityController<?> c : started)
				c.pause().stop().destroy();
			// Clearing means a closeAll to switch users and the later after() never destroy the
			// same activity twice.
			started.clear();
		}

		@Override
		protected void after() {
			closeAll();
		}
	}

	/** BaseActivity.isRapidClick drops a tap within 700 ms of the last one by the wall clock: waits that out, the app's clock too. */
	public static void pastRapidClick() {
		try {
			// 750 ms is the 700 ms guard plus a 50 ms margin, measured on the real clock the guard
			// reads.
			Thread.sleep(750);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The looper's clock moves the same 750 ms, running anything the app posted in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
	}

	/** A tap that the rapid-click guard lets through. */
	public static void click(View v) {
		pastRapidClick();
		v.performClick();
	}

	public static String text(View root, int id) {
		// Throws if the id is missing or its view is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The media store holds just these images, newest first, with ids 1, 2, ... */
	public static void mediaImages(String... paths) {
		// rows is static, so it is cleared first or images from an earlier call would remain.
		MediaImages.rows.clear();
		// Ids follow argument order: three paths get ids 1, 2 and 3, the first path under 1.
		for (int i = 0; i < paths.length; i++)
			MediaImages.rows.put(String.valueOf(i + 1), paths[i]);
		// Registering again gives a new provider instance, which reads the same static map.
		Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
	}

	/** The media store holds one image more, under that id (as a gallery pick answers it). */
	public static Uri mediaImage(int id, String path) {
		// A put on an existing id replaces that row in place; a new id is appended after the
		// others.
		MediaImages.rows.put(String.valueOf(id), path);
		Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
		// For id 7 this yields the external images uri ending in /7, which query answers with just
		// that row.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}

	/** The phone's media store: image rows (_id, _data = the path); an image's uri answers its row, the table all rows. */
	public static class MediaImages extends ContentProvider {
		/**
		 * Static so the helpers can fill it before and outside any provider instance;
		 * LinkedHashMap keeps insertion order, which query returns.
		 */
		static final Map<String, String> rows = new LinkedHashMap<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection means both columns.
			String[] columns = projection != null ? projection : new String[] {"_id", "_data"};
			MatrixCursor cursor = new MatrixCursor(columns);
			// A single image uri gives its id, e.g. "7"; the table uri gives a segment that is no
			// stored id.
			String one = uri.getLastPathSegment();
			for (Map.Entry<String, String> row : rows.entrySet()) {
				// When the last segment is not a stored id, every row matches; when it is, only
				// that row does. With rows 1 and 2, a uri ending in /2 yields only row 2, while
				// the table uri yields both. A null segment fails containsKey, so one.equals is
				// never reached.
				if (!rows.containsKey(one) || one.equals(row.getKey())) {
					Object[] values = new Object[columns.length];
					for (int i = 0; i < columns.length; i++)
						values[i] = "_id".equals(columns[i]) ? row.getKey() : row.getValue();
					cursor.addRow(values);
				}
			}
			// selection, args and order are ignored; rows come back in map order.
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// true tells the framework the provider was created.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns null and delete and update report 0 rows, so rows
		 * change only through the static helpers.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
