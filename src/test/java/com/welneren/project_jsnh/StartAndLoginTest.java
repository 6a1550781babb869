/*
 * Checks the path into the app. The splash screen opens login after two seconds of clock time. A
 * good login stores the user id and name in PrefsHelper and opens MainActivity on the chat tab. A
 * wrong password shows the server's message and stays on the login screen. Empty fields are
 * refused before anything is sent.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.awaitToast;
import static com.welneren.project_jsnh.AppTestSupport.enter;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.utils.PrefsHelper;
import com.welneren.app.ChatManager;
import com.welneren.chat.ChatFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: splash, login, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	@Test
	public void splashOpensLoginAfterTwoSeconds() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// After 1900 ms nothing has started; peek leaves the queue as it is. 100 ms more reaches
		// 2000 ms, and then login starts and the splash finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(logo).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(LoginActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logo.isFinishing());
	}

	@Test
	public void goodLoginOpensMainWithChatTab() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// logIn returns the intent that the login screen started.
		Intent next = logIn(login, "13800000001", "123456");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("101", PrefsHelper.get("current_user_id_key"));
		assertEquals("13800000001", PrefsHelper.get("current_user_name_key"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The test waits until ChatManager has a current user before checking the chat tab.
		idleUntil(() -> ChatManager.getCurrentUser() != null);
		assertTrue(((RadioButton) main.findViewById(R.id.main_part_1)).isChecked());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChatFragment);
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		enter(login, "13800000001", "654321");
		login.findViewById(R.id.login_btn).performClick();
		// The message comes back from the server, so the test waits for the toast instead of
		// reading it at once.
		awaitToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordIsRefused() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		enter(login, "13800000001", "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("用户或密码不能为空", ShadowToast.getTextOfLatestToast());
		enter(login, "", "123456");
		login.findViewById(R.id.login_btn).performClick();
		// A count of 2 shows that the second click showed its own toast and did not just leave the
		// first in place.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("用户或密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}
