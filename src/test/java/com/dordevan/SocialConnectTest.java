/*
 * Drives sign-in through Facebook and network connections without a browser: connect plays the
 * WebView's part on SocialConnectActivity, walks the redirects by hand, feeds each address to the
 * screen's WebViewClient and the final page to its "hipster" JavaScript bridge, then passes the
 * screen's result back to the screen that started it. facebook uses connect from the splash
 * screen. The first test checks that a known email logs in to the feed and an unknown one lands on
 * a filled sign-up form. The second connects Twitter from the connections grid through the same
 * flow, then disconnects it, checking the toggle image and the backend's sharing preference.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevan.activity.connect.SocialConnectActivity;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.login.SplashActivity;
import com.dordevan.activity.more.connections.ConnectionsActivity;
import com.dordevan.activity.more.settings.SettingsActivity;
import com.dordevan.api.HPAPI;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** Log in or sign up with Facebook, and connections: the WebView connect flow. */
public class SocialConnectTest extends AppTest {

	/**
	 * Does the WebView's part on the connect screen that `from` started: loads its page, following
	 * redirects, hands each address to the screen's client and the last page to its bridge, then
	 * returns the screen's result to `from`.
	 */
	static void connect(AppTest test, Activity from) throws Exception {
		SocialConnectActivity screen = test.next(from, SocialConnectActivity.class);
		WebView web = screen.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		String url = screen.getIntent().getStringExtra("EXTRA_URL");
		HttpURLConnection page;
		while (true) {
			// Each hop is announced to the client before it is fetched, so the screen sees every
			// address in the chain, including those that only redirect.
			client.onPageStarted(web, url, null);
			page = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed here rather than inside HttpURLConnection, so that each
			// Location is seen; reading the header is what sends the request.
			page.setInstanceFollowRedirects(false);
			if (page.getHeaderField("Location") == null)
				break;
			url = page.getHeaderField("Location");
		}
		String html;
		// HttpURLConnection throws from getInputStream on error codes, so a 4xx or 5xx page is
		// read from the error stream instead.
		try (InputStream in = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		client.onPageFinished(web, url);
		Object bridge = shadow.getJavascriptInterface("hipster");
		// setAccessible lets the reflective call succeed whatever the method's access.
		Method checkPage = bridge.getClass().getDeclaredMethod("checkPage", String.class);
		checkPage.setAccessible(true);
		checkPage.invoke(bridge, html);
		test.waitFor(screen::isFinishing);
		// The finished screen's result code and data are handed to from, with the screen's own
		// intent as the request.
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private SplashActivity facebook() throws Exception {
		SplashActivity splash = next(open(Hipster.class), SplashActivity.class);
		tap(splash.findViewById(R.id.facebook));
		assertEquals(System.getProperty("app.server.url") + "people/auth/facebook?auth_token=&iphone_uid=" + HPApplication.getUdid()
				+ "&apns_token=", shadowOf(splash).peekNextStartedActivity().getStringExtra("EXTRA_URL"));
		connect(this, splash);
		return splash;
	}

	@Test
	public void facebookLogsInAKnownUserAndFillsTheSignUpForANewOne() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		// fbEmail is static, so the finally block restores its default for later tests.
		StubServer.fbEmail = ann.getString("email");
		try {
			next(next(facebook(), Hipster.class), FeedsActivity.class);
			assertEquals(ann.getString("auth_token"), HPApplication.context().getPreferences().getString("auth_token", ""));
		} finally {
			StubServer.fbEmail = "fb.user@example.com";
		}

		// After logout, the default email matches no user, so the same flow leads to the sign-up
		// form.
		HPAPI.logout();
		SettingsActivity form = next(facebook(), SettingsActivity.class);
		assertEquals("Facebook", ((TextView) form.findViewById(R.id.firstname)).getText().toString());
		assertEquals("User", ((TextView) form.findViewById(R.id.lastname)).getText().toString());
		assertEquals("fb.user@example.com", ((TextView) form.findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void connectsAndDisconnectsANetwork() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		ConnectionsActivity screen = AccountTest.more(this, open(FeedsActivity.class), 7, ConnectionsActivity.class);
		GridView grid = screen.findViewById(R.id.listview);
		waitFor(() -> grid.getChildCount() == 5);
		// Cell 1 is Twitter, which starts off.
		assertEquals(R.drawable.connect_twitter_off, toggle(grid, 1));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		connect(this, screen);
		waitFor(() -> toggle(grid, 1) == R.drawable.connect_twitter_on);
		assertTrue(ShadowToast.showedToast("Twitter connected. "));
		String prefs = "new_postcard_prefs?auth_token=" + ann.getString("auth_token");
		assertTrue(backend.object(prefs).getBoolean("twitter_connected"));

		// A tap on a connected network disconnects it directly, with no connect screen in between.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		waitFor(() -> toggle(grid, 1) == R.drawable.connect_twitter_off);
		assertFalse(backend.object(prefs).getBoolean("twitter_connected"));
	}

	private static int toggle(GridView grid, int cell) {
		return shadowOf(((ImageView) grid.getChildAt(cell).findViewById(R.id.toggle)).getDrawable()).getCreatedFromResId();
	}
}
