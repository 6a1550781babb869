package com.welneren.project_jsnh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welneren.chat.util.ExternalStorage;
import com.welneren.chat.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.SchoolServer;

/**
 * Test support: one stand-in school server for the whole test JVM, the app's ServerUrl.json
 * pointing at it (TestApplication writes it before the app starts, in every test), and idling
 * the paused main looper until something has happened.
 */
public final class AppTestSupport {
	private static SchoolServer server;

	private AppTestSupport() {
	}

	/**
	 * The stand-in server, started on a free port the first time. Robolectric loads this class
	 * again in each sandbox; the JVM's own copy of it holds the one server (the surefire setting
	 * org.robolectric.packagesToNotAcquire=standin. keeps SchoolServer one class for all).
	 */
	public static synchronized SchoolServer server() {
		if (server == null) {
			ClassLoader jvm = ClassLoader.getSystemClassLoader();
			try {
				if (AppTestSupport.class.getClassLoader() == jvm) {
					server = SchoolServer.start(0);
				} else {
					server = (SchoolServer) Class.forName(AppTestSupport.class.getName(), true, jvm).getMethod("server").invoke(null);
				}
			} catch (Exception e) {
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
		File[] roots = {new File(StoragePaths.getRootPath()), ExternalStorage.getStorageFile("jsnh" + File.separator)};
		for (File root : roots) {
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
		while (!cond.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("not reached within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
		}
	}
}
