package kr.cysavik.toytaku.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;

import stubserver.StubServer;

/**
 * The host's part, as a device would do it: the stand-in server with the app's setting pointing at
 * it, the launcher, the loopers and the activities that the app starts.
 */
final class Host {
	private static StubServer server;

	private Host() {
	}

	/** One server for the run: the app reads its setting once. */
	static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start();
			System.setProperty("toytaku.api", server.baseUrl());
			// twitter4j reads its addresses once, from its own system properties
			server.twitterProperties().forEach(System::setProperty);
		}
		return server;
	}

	/**
	 * A fresh install for each test: Robolectric makes a new application, but the app's own
	 * singletons outlive it, so they are dropped and the application starts again.
	 */
	static void fresh() {
		server();
		try {
			Field pref = ZibitPref.class.getDeclaredField("instance");
			pref.setAccessible(true);
			pref.set(null, null);
			Field inFlight = ZibitAPI.class.getDeclaredField("ALREADY_PROGRESS");
			inFlight.setAccessible(true);
			((Set<?>) inFlight.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		RuntimeEnvironment.getApplication().onCreate();
		// What a device gives the app and Robolectric lacks: the GL texture limit that the intro
		// probes, mounted storage; and no Facebook session left by another test.
		ZibitPref.getInstance().setMaxTextureSize(4096);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Session.setTestAccessToken(null);
		Session.setActiveSession(null);
		Session.setTestFriends(null);
		WebDialog.setTestResult(null);
	}

	/**
	 * Logs in through the app's own call, as a returning user's stored session would have it, for
	 * tests that start logged in. The account's password is the stand-in server's.
	 */
	static void logIn(String email, String password) {
		signIn(listener -> new ZibitAPI().acc_login(email, password, listener));
	}

	/** Runs one of the app's account calls and keeps the account that it answers with. */
	static void signIn(Consumer<ZibitAPI.ZibitAPIListener> call) {
		final boolean[] done = new boolean[1];
		call.accept(new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
				throw new AssertionError(errorMessage);
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				ZibitPref.getInstance().setAccount(resultSet.info.account);
				done[0] = true;
			}
		});
		idleUntil(() -> done[0]);
	}

	/** Starts the home screen as a later run of the launcher reaches it. */
	static RootFragmentActivity home() {
		ZibitPref.getInstance().setShowTutorial(false);
		launch();
		return next(RootFragmentActivity.class);
	}

	static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(ZibitIntroActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void idleUntil(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the steps while the app's server can't be reached, and hands back what they give. */
	static <T> T unreachable(Supplier<T> steps) {
		String api = System.getProperty("toytaku.api");
		try {
			System.setProperty("toytaku.api", "http://127.0.0.1:1");
			return steps.get();
		} finally {
			System.setProperty("toytaku.api", api);
		}
	}

	/** Waits for the activity that the app starts next, and starts it as the system would. */
	static <T extends Activity> T next(Class<T> expected) {
		final Intent[] started = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		if (!expected.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		}
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Lets a second of animation run and draws each frame, as the screen would. */
	static void animate(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(new Canvas(frame));
		}
	}

	/** The shown view whose text is the given one, or null. */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts that a person sees on the screen, in view order. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
