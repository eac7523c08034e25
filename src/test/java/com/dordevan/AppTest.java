package com.dordevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stand-in server per test, the app pointed at it, and helpers that
 * drive the app's own screens as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;
	protected Backend backend;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		String base = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("app.server.url", base);
		// the static map host is reached through the stand-in, as through a proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		backend = new Backend(base);
		// the app's singletons outlive one test in Robolectric's sandbox
		Field instance = HPSessionData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HPAPI.popularPage = HPAPI.newestPage = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points the app at a path the stand-in server does not have, so that it answers every request with an error, or back. */
	protected void serverErrors(boolean on) {
		System.setProperty("app.server.url", "http://127.0.0.1:" + server.port() + "/" + (on ? "missing/" : ""));
	}

	/** Logs in as the app does with a token answer from the server. */
	protected void logIn(JSONObject user) throws Exception {
		HPAPI.handleAuthentication(backend.login(user));
	}

	/** Runs the main looper until the condition holds; the server answers on other threads. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(HPApplication.context(), type));
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the screen that the given screen started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		return open(expected, intent);
	}

	protected void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap at (x, y) on the view. */
	protected static void press(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger's pull down a list shown from its top: down, down past the pull-to-refresh header, up. */
	protected static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 330; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 330, 0));
	}

	/** Scrolls the list to a position (its headers counted) and returns that row's view. */
	protected View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of the TextView with that id inside a view. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
