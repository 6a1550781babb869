/*
 * Starts the application's launcher activity outside a test run. main starts a SchoolServer on a
 * chosen or free port, and runApp builds a Robolectric sandbox from the annotations on this class,
 * the way the test runner does. Launcher.run then executes on that sandbox's main thread. Launcher
 * writes the server URL to the file the app reads, starts the launch activity, and loops every 50
 * ms. Each round it mirrors started and finished activities into its own back stack, prints the
 * top screen's views when they change, and moves the paused main looper on by the real time that
 * passed. The exit status comes from Launcher.run, or is 1 when anything throws.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welneren.chat.util.StoragePaths;
import com.welneren.project_jsnh.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.AndroidSdkShadowMatcher;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.interceptors.AndroidInterceptors;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassHandler;
import org.robolectric.internal.bytecode.ClassHandlerBuilder;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowMap;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.pluginapi.MethodHandleDecorator;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.SdkPicker;
import org.robolectric.pluginapi.config.ConfigurationStrategy;
import org.robolectric.plugins.SdkCollection;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.inject.Injector;

import standin.SchoolServer;

/**
 * The app's start (not a test): runs the stand-in school server, then the app's MAIN/LAUNCHER
 * activity in a Robolectric sandbox, and prints what each screen shows for some seconds.
 * The sandbox is set up as RobolectricTestRunner 4.18.1 does it for one test method.
 * Run by: mvn -q -B test-compile exec:exec  (seconds: -Dstart.seconds=N; server port: -Dstart.port=N, 0 = free)
 */
@Config(application = Application.class) // the app's own, not the tests' TestApplication
@LazyApplication(LazyApplication.LazyLoad.ON) // made after ServerUrl.json is written
public final class AppStart {
	public static void main(String[] args) throws Exception {
		// A first argument overrides the start.seconds property, which defaults to 6; a
		// non-numeric argument throws before the server is started.
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : Long.getLong("start.seconds", 6);
		// With port 0 the server takes any free port, so the address is always read back through
		// url().
		SchoolServer server = SchoolServer.start(Integer.getInteger("start.port", 0));
		System.out.println("stand-in school server: " + server.url());
		// Stays 1 when runApp throws, so a failed start exits non-zero; the server is stopped in
		// either case before the exit.
		int status = 1;
		try {
			status = runApp(server.url(), seconds);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			server.stop();
		}
		// System.exit ends the JVM whatever threads are still running.
		System.exit(status);
	}

	@SuppressWarnings("deprecation") // the runner's own calls
	private static int runApp(final String serverUrl, final long seconds) throws Exception {
		// Binding the system properties lets Robolectric's plugins read -D settings as they would
		// in a test run.
		Injector injector = new Injector.Builder().bind(Properties.class, System.getProperties()).build();
		// main is passed as the method whose configuration is read, so the Config and
		// LazyApplication annotations on this class decide the setup.
		final ConfigurationStrategy.Configuration configuration = injector.getInstance(ConfigurationStrategy.class)
				.getConfig(AppStart.class, AppStart.class.getMethod("main", String[].class));
		Config config = configuration.get(Config.class);

		Properties buildProperties = new Properties();
		// DefaultManifestFactory finds the manifest and resources from these properties, so
		// without the file the start stops here.
		InputStream in = AppStart.class.getResourceAsStream("/com/android/tools/test_config.properties");
		if (in == null) {
			throw new IllegalStateException("com/android/tools/test_config.properties is not on the class path");
		}
		buildProperties.load(in);
		in.close();
		final AndroidManifest manifest = RobolectricTestRunner.createAndroidManifest(new DefaultManifestFactory(buildProperties).identify(config));

		List<Sdk> sdks = injector.getInstance(SdkPicker.class).selectSdks(configuration, manifest);
		// The last of the selected SDKs is used; verifySupportedSdk throws when that SDK cannot be
		// run.
		Sdk sdk = sdks.get(sdks.size() - 1);
		sdk.verifySupportedSdk(AppStart.class.getName());

		Interceptors interceptors = new Interceptors(AndroidInterceptors.all());
		InstrumentationConfiguration.Builder builder = InstrumentationConfiguration.newBuilder();
		// A comma-separated list keeps those packages out of instrumentation. When the property is
		// unset, "".split(",") yields one empty entry, which the isEmpty check skips.
		for (String pkg : System.getProperty("org.robolectric.packagesToNotAcquire", "").split(",")) {
			if (!pkg.isEmpty()) {
				builder.doNotAcquirePackage(pkg);
			}
		}
		AndroidConfigurer androidConfigurer = injector.getInstance(AndroidConfigurer.class);
		androidConfigurer.configure(builder, interceptors);
		androidConfigurer.withConfig(builder, config);

		SQLiteMode.Mode sqliteMode = configuration.get(SQLiteMode.Mode.class);
		final AndroidSandbox sandbox = injector.getInstance(SandboxManager.SandboxBuilder.class).build(builder.build(), sdk,
				injector.getInstance(SdkCollection.class).getMaxSupportedSdk(), ResourcesMode.Mode.BINARY, sqliteMode);
		sandbox.updateModes(sqliteMode);
		sandbox.updateConfigurationRegistry(configuration);
		// A single shadow map is built and given both to the sandbox and to the class handler, so
		// both route calls to the same shadows.
		ShadowMap shadowMap = injector.getInstance(ShadowProviders.class).getBaseShadowMap().newBuilder().build();
		sandbox.replaceShadowMap(shadowMap);
		ClassHandler classHandler = injector.getInstance(ClassHandlerBuilder.class).build(shadowMap,
				new AndroidSdkShadowMatcher(sdk.getApiLevel()), interceptors,
				Arrays.asList(injector.getInstance(MethodHandleDecorator[].class)));
		sandbox.configure(classHandler, interceptors);

		// Launcher is loaded through the sandbox's class loader only after configure. That copy,
		// with its own statics, is a different class from the Launcher this code sees, which is
		// why it is called reflectively.
		final Class<?> launcher = sandbox.bootstrappedClass(Launcher.class);
		return sandbox.runOnMainThread(() -> {
			// Code that loads classes by name through the context loader, such as Launcher's own
			// Class.forName use, then finds the instrumented copies.
			Thread.currentThread().setContextClassLoader(sandbox.getRobolectricClassLoader());
			sandbox.getTestEnvironment().setUpApplicationState("AppStart", configuration, manifest);
			Method run = launcher.getMethod("run", String.class, long.class);
			try {
				return (Integer) run.invoke(null, serverUrl, seconds);
			} catch (InvocationTargetException e) {
				// The reflective wrapper is removed so main prints the launcher's own exception.
				throw (Exception) e.getCause();
			}
		});
	}

	/** Runs inside the sandbox, on its main thread. */
	public static final class Launcher {
		/**
		 * Real-time pause between rounds; the looper is advanced by the measured time, not by this
		 * value.
		 */
		private static final long STEP_MS = 50;
		/**
		 * Uptime at launch; show() prints each screen's time relative to it, for example 1500 ms
		 * later as "1.5 s".
		 */
		private static long launchUptime;
		/**
		 * The screen text last printed, including the activity class; an unchanged screen is not
		 * printed again.
		 */
		private static String lastScreen = "";
		/**
		 * Toast count already reported. Only a rise in the count prints, and then only the latest
		 * text, so two toasts in one round print once.
		 */
		private static int toastsSeen;
		/**
		 * Compared by identity, so each dialog instance is printed at most once.
		 */
		private static Dialog dialogSeen;
		/**
		 * Keyed by the started activity; the entry is removed when that activity is destroyed and
		 * its result is delivered.
		 */
		private static final Map<Activity, Object[]> CALLERS = new HashMap<>(); // started for a result: {caller, request code}

		public static int run(String serverUrl, long seconds) throws Exception {
			// the app reads its server from ServerUrl.json in the StoragePaths root (ApiUrls)
			File serverUrlFile = new File(StoragePaths.getRootPath(), "ServerUrl.json");
			OutputStream out = new FileOutputStream(serverUrlFile);
			// Written from inside the sandbox, so StoragePaths gives the same root the app will
			// read from.
			out.write(("{\"ServerUrl\":\"" + serverUrl + "\"}").getBytes("UTF-8"));
			out.close();
			System.out.println("wrote " + serverUrlFile);

			android.app.Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (launch == null) {
				throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
			}
			// Taken before setup, so the first printed time includes creating the launch activity.
			launchUptime = SystemClock.uptimeMillis();
			Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
			// setup() takes the activity through create, start and resume and makes it visible;
			// its controller becomes the stack top.
			stack.push(Robolectric.buildActivity(activityClass(launch), launch).setup());
			ShadowLooper mainLooper = Shadows.shadowOf(Looper.getMainLooper());
			long last = System.nanoTime();
			// Deadline in real time; with seconds = 6 the loop ends in the first round that
			// reaches 6 s.
			long end = last + TimeUnit.SECONDS.toNanos(seconds);
			while (true) {
				// follow runs before printing, so starts and finishes made during the last looper
				// advance are applied first.
				follow(app, stack);
				if (stack.isEmpty()) {
					System.out.println("(the app closed its last screen)");
					return 0;
				}
				show(stack.peek().get());
				if (System.nanoTime() >= end) {
					System.out.println("(end of the start: " + seconds + " s)");
					return 0;
				}
				Thread.sleep(STEP_MS);
				// the app's clock (paused looper) moves on as far as the real one did
				long now = System.nanoTime();
				// Advancing by the measured gap rather than STEP_MS keeps the app's timers in step
				// when a round takes longer; a 70 ms round idles the looper for 70 ms.
				mainLooper.idleFor(Duration.ofNanos(now - last));
				last = now;
			}
		}

		/** Starts the activities the app asked for and closes those it finished, as Android's back stack does. */
		private static void follow(android.app.Application app, Deque<ActivityController<? extends Activity>> stack) throws ClassNotFoundException {
			Intent next;
			// Drains, in order, every start the app queued since the last round; each new activity
			// goes on top of the current one.
			while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
				// Implicit intents and components of other packages are only reported, never
				// started, since there is no activity of this app to build for them.
				if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
					System.out.println("   (asks another app: " + next + ")");
					continue;
				}
				// The stack is never empty here: run returns as soon as it empties, and starts are
				// handled before finishes.
				ActivityController<? extends Activity> caller = stack.peek();
				// Read before the new activity is built, because it consumes the caller's queue of
				// for-result starts.
				int requestCode = requestCode(caller.get(), next);
				// Android's order: the caller pauses, the new activity comes up fully, then the
				// caller stops.
				caller.pause();
				ActivityController<? extends Activity> started = Robolectric.buildActivity(activityClass(next), next).setup();
				caller.stop();
				// Only for-result starts are recorded; -1 marks a plain start.
				if (requestCode >= 0) {
					CALLERS.put(started.get(), new Object[] {caller.get(), requestCode});
				}
				stack.push(started);
			}
			boolean topFinished = false;
			// Iterates a copy so that removing from the stack does not disturb the loop; every
			// finishing activity is taken off, top or not.
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				if (!c.get().isFinishing()) {
					continue;
				}
				// Only the top is resumed, so only it needs pause and stop before destroy; lower
				// entries were stopped when they were covered.
				if (c == stack.peek()) {
					topFinished = true;
					c.pause().stop();
				}
				stack.remove(c);
				c.destroy();
				Object[] caller = CALLERS.remove(c.get());
				if (caller != null) {
					// The result set by the finished activity goes to its recorded caller before
					// that caller is restarted below, as on Android.
					Shadows.shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
							Shadows.shadowOf(c.get()).getResultCode(), Shadows.shadowOf(c.get()).getResultIntent());
				}
			}
			// The exposed top is restarted and resumed once, even when several activities finished
			// in the same round.
			if (topFinished && !stack.isEmpty()) {
				stack.peek().restart().resume();
			}
		}

		/** The request code when the intent was started for a result, else -1. */
		private static int requestCode(Activity caller, Intent intent) {
			ShadowActivity.IntentForResult forResult;
			// Consumes the caller's for-result starts up to the matching one. The intent is
			// matched by identity, and entries skipped on the way are dropped.
			while ((forResult = Shadows.shadowOf(caller).getNextStartedActivityForResult()) != null) {
				if (forResult.intent == intent) {
					return forResult.requestCode;
				}
			}
			return -1;
		}

		private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
			// Class.forName uses this class's loader, which inside the sandbox is the instrumented
			// one; a class that is not an Activity makes asSubclass throw.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}

		/** Prints the screen when it differs from the last one printed, and new toasts and dialogs. */
		private static void show(Activity activity) {
			// Uses the app's SystemClock, which run moves on through idleFor.
			String when = String.format("%.1f s", (SystemClock.uptimeMillis() - launchUptime) / 1000.0);
			StringBuilder screen = new StringBuilder();
			// The content frame is preferred so the window decoration is not listed; the decor
			// view is used when there is no content frame.
			View content = activity.findViewById(android.R.id.content);
			dump(content != null ? content : activity.getWindow().getDecorView(), 1, screen);
			// The text compared leaves out the time, so a screen is not printed again just because
			// time passed.
			String text = "== " + activity.getClass().getName() + "\n" + screen;
			if (!text.equals(lastScreen)) {
				lastScreen = text;
				System.out.print("== " + activity.getClass().getName() + " (" + when + ")\n" + screen);
			}
			if (ShadowToast.shownToastCount() > toastsSeen) {
				toastsSeen = ShadowToast.shownToastCount();
				System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog is printed in the first round where it is both the latest and showing; one
			// shown and dismissed between two rounds is never printed.
			if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
				dialogSeen = dialog;
				StringBuilder dialogScreen = new StringBuilder();
				// Depth 2 indents the dialog's views under the screen line.
				dump(dialog.getWindow().getDecorView(), 2, dialogScreen);
				System.out.print("   dialog " + dialog.getClass().getSimpleName() + " (" + when + ")\n" + dialogScreen);
			}
		}

		/** One line per visible view: class name, id name and the text it shows (an EditText's hint when empty). */
		private static void dump(View view, int depth, StringBuilder out) {
			// A view that is not VISIBLE is skipped together with its whole subtree.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			StringBuilder line = new StringBuilder();
			// Two spaces per level of depth.
			for (int i = 0; i < depth; i++) {
				line.append("  ");
			}
			line.append(view.getClass().getSimpleName());
			// getResourceEntryName throws for ids that are not resources; such views get only
			// their class name.
			if (view.getId() != View.NO_ID) {
				try {
					line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
				} catch (RuntimeException e) {
					// an id made in code
				}
			}
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				// Non-empty text wins; a hint is printed only for an empty EditText.
				if (tv.getText().length() > 0) {
					line.append(" \"").append(tv.getText()).append('"');
				} else if (view instanceof EditText && tv.getHint() != null) {
					line.append(" hint \"").append(tv.getHint()).append('"');
				}
			}
			out.append(line).append('\n');
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					dump(group.getChildAt(i), depth + 1, out);
				}
			}
		}
	}
}
