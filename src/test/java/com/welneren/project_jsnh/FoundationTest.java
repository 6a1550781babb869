/*
 * Robolectric tests of the app's shared groundwork: preference reads and writes, the SQLite
 * helper's tables, page queries and parameterised updates, the routing of HTTP failures that end
 * with no reply body, stream copying, and image compression. The tests work on process-wide
 * singletons: PrefsHelper, DatabaseHelper.getInstance() and ChatManager's HTTP client. The
 * ChatManager is therefore torn down around every test. The HTTP test points the shared client at
 * loopback proxies and must remove the proxy in its finally block, or later tests would connect
 * through a dead port.
 */
package com.welneren.project_jsnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.pt.entity.part;
import com.pt.net.DatabaseHelper;
import com.utils.PrefsHelper;
import com.d.a.util.IoUtils;
import com.welneren.app.ChatManager;
import com.welneren.util.ImageCompressor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 2: the settings and database rules the screens rely on, and the HTTP adapters' failure routing. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	@Before
	@After
	public void noChatManager() {
		ChatManager.destroy();
	}

	@Test
	public void prefsReadMissingAsEmptyTypedValuesBackAndThemeNamesAsOne() {
		// A key that was never written is expected to read back as the empty string, not null.
		assertEquals("", PrefsHelper.get("current_user_key"));
		PrefsHelper.put("bind_key", 1);
		assertEquals(1, PrefsHelper.getInt("bind_key"));
		// A typed write can also be read through the plain get as its string form: 1 reads as "1"
		// and false as "false".
		assertEquals("1", PrefsHelper.get("bind_key"));
		PrefsHelper.put("auto_login_key", false);
		// The default true is ignored because a value is stored under the key.
		assertFalse(PrefsHelper.getBoolean("auto_login_key", true));
		assertEquals("false", PrefsHelper.get("auto_login_key"));
		// DAY_NIGHT_MODE, MODE_KEY and themeKey are expected to name one stored entry, so a write
		// under one is seen under the other two.
		PrefsHelper.put(PrefsHelper.DAY_NIGHT_MODE, "night");
		assertEquals("night", PrefsHelper.get(PrefsHelper.MODE_KEY));
		assertEquals("night", PrefsHelper.get(PrefsHelper.themeKey));
	}

	@Test
	public void databaseHasFiveTablesAndMapsRowsOntoFieldsByOffsetAndLimit() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		List<String> tables = new ArrayList<>();
		// sqlite_master lists every table in the database file. containsAll is used so that other
		// tables being present don't fail the test, and tables.toString() shows what was found if
		// it does fail.
		try (Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
		}
		assertTrue(tables.toString(), tables.containsAll(List.of("part_list", "listitemfa", "readitem", "listinfo", "allcontacts")));

		List<part> parts = new ArrayList<>();
		// Four rows with indexes 0 to 3, all of type zx, so the page query below has rows on both
		// sides of the page.
		for (int i = 0; i < 4; i++) {
			part p = new part();
			p.part_name = "栏目" + i;
			p.part_index = i;
			p.part_type = "zx";
			parts.add(p);
		}
		db.save(parts, "part_list", part.class);
		// Offset 1 and limit 2 over the four saved rows skip index 0 and return indexes 1 and 2.
		// The asserts check those values through the part_name and part_index fields.
		List<part> page = db.query("part_list", part.class, "part_type=?", new String[] { "zx" }, 1, 2);
		assertEquals(2, page.size());
		assertEquals("栏目1", page.get(0).part_name);
		assertEquals(Integer.valueOf(2), page.get(1).part_index);
	}

	@Test
	public void pageCacheKeepsOneRowPerKeyAndWhereOperationsTakeParameters() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		// All three writers put rows into listinfo, keyed by listkey. Writing zx0 twice must leave
		// one row holding the second JSON, so the keys zx0, zx20 and my0 give a count of 3.
		db.insertRecord("zx0", "{\"page\":1}", "zx");
		db.saveCache("zx0", "{\"page\":2}", "zx");
		db.insert("zx20", "{\"page\":3}", "zx");
		db.insert("my0", "{\"page\":4}", "my");
		assertEquals(3, db.count("listinfo", null));
		assertEquals("{\"page\":2}", db.queryField("listinfo", "json", "listkey=?", new String[] { "zx0" }));

		// A key containing an apostrophe matches no row and must not break the statement. The
		// expected 0 shows that the value is bound as a parameter and that update returns the
		// number of rows it changed.
		assertEquals(0, db.update("listinfo", "listkey", "it's", "json", "{}"));
		assertEquals(1, db.update("listinfo", "listkey", "zx20", "json", "{}"));
		assertEquals("{}", db.queryField("listinfo", "json", "listkey=?", new String[] { "zx20" }));
		// Deleting listtype zx removes zx0 and zx20, so 2 rows go. The count then also accepts a
		// literal where clause.
		assertEquals(2, db.deleteWhere("listinfo", "listtype=?", new String[] { "zx" }));
		assertEquals(1, db.count("listinfo", "listtype='my'"));
		assertNull(db.queryField("listinfo", "json", "listkey=?", new String[] { "zx0" }));
	}

	/**
	 * A request that ends without a reply body reaches the callers' text failure form with its own
	 * Throwable: MainActivity's auto-login keeps quiet about a refused connection, and a screen that
	 * overrides only the text failure form shows its failure when the server drops the connection.
	 */
	@Test
	public void failureWithoutBodyReachesTheTextFormWithItsThrowable() throws Exception {
		// The extra makes MainActivity sign in again when it starts, so its login request is the
		// one sent through the closed port.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent main = AppTestSupport.logIn(login, "13800000001", "123456").putExtra("extra_key_auto_relogin", true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ChatManager.getHttpClient().getThreadPool();
		// The completed-task count taken first lets the wait below tell when the login request has
		// finished on the client's pool.
		long done = pool.getCompletedTaskCount();
		int closedPort;
		// Binding port 0 and closing the socket at once gives a loopback port with nothing
		// listening, so a connection to it is refused.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		// This server stays bound for the whole block. Its accept loop closes each connection
		// without replying, which gives the dropped-connection case.
		try (ServerSocket dropper = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			ChatManager.getHttpClient().setProxy("127.0.0.1", closedPort);
			Robolectric.buildActivity(MainActivity.class, main).setup();
			// The wait polls for up to 8000 ms until the request is done and a current user
			// exists. Draining the main looper afterwards runs any callback that the failed
			// request posted before the toasts are checked.
			AppTestSupport.idleUntil(() -> pool.getCompletedTaskCount() > done && ChatManager.getCurrentUser() != null, 8000);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowToast.showedToast("自动登录失败!"));
			assertFalse(ShadowToast.showedToast("自动登录超时!"));

			new Thread(() -> {
				// The loop ends once try-with-resources closes dropper. The blocked accept then
				// throws, the catch swallows it, and isClosed stops the loop.
				while (!dropper.isClosed()) {
					try (Socket s = dropper.accept()) {
						// closes at once: the client gets no reply
					} catch (IOException e) {
						// closed
					}
				}
			}).start();
			// Switching the proxy before the screen opens sends its e-mail auth request to the
			// server that drops connections.
			ChatManager.getHttpClient().setProxy("127.0.0.1", dropper.getLocalPort());
			More_EmailAuthActivity auth = Robolectric.buildActivity(More_EmailAuthActivity.class).setup().get();
			String failed = auth.getString(R.string.more_info_email_auth_failed);
			// The text reaches the failed string only if the bodiless failure was routed to the
			// text failure form that this screen overrides.
			AppTestSupport.idleUntil(() -> failed.equals(((TextView) auth.findViewById(R.id.tvEmailAuthResult)).getText().toString()), 10000);
		} finally {
			// The client is shared by every test. Removing DEFAULT_PROXY from the underlying
			// Apache client's params restores direct connections even when an assertion has
			// failed.
			ChatManager.getHttpClient().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	@Test
	public void copyThatTheListenerStopsEndsCleanlyWhenTheLengthIsUnknown() throws Exception {
		// available() returns 0, so the length reads as unknown while 10 bytes are still there to
		// copy.
		InputStream unknownLength = new FilterInputStream(new ByteArrayInputStream(new byte[10])) {
			@Override
			public int available() {
				return 0;
			}
		};
		// The listener answers false to every progress call. The expected false result shows the
		// copy stopped, and the test also requires that this ends without an exception when the
		// total is unknown.
		assertFalse(IoUtils.copyStream(unknownLength, new ByteArrayOutputStream(), (current, total) -> false, 0));
	}

	@Test
	public void compressedImageReplacesItsSourceOnlyOnceWritten() throws Exception {
		File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
		// A blank 2400 by 1600 JPEG is written as the large source file.
		ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "jpg", src);
		// The none directory doesn't exist, so the write fails. compressImage must then return
		// false and keep the source, even with the last argument true.
		assertFalse(ImageCompressor.compressImage(src.getPath(), src.getParent() + "/none/small.jpg", true));
		assertTrue(src.exists());
		File out = new File(src.getParent(), "small.jpg");
		// Into an existing directory the write succeeds and the output is non-empty. Only then is
		// the source gone, which is what the true argument asks for.
		assertTrue(ImageCompressor.compressImage(src.getPath(), out.getPath(), true));
		assertTrue(out.length() > 0);
		assertFalse(src.exists());
	}
}
