/*
 * Checks start-up and routing: the application has started HipsterService and knows five
 * connection types. The launcher sends a visitor with no stored token to the splash screen, and
 * after login it opens the feeds screen and finishes itself.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.login.SplashActivity;
import com.dordevan.service.HipsterService;

import org.json.JSONObject;
import org.junit.Test;

/** The launcher routes by the stored token; the application has run its start-up. */
public class LaunchTest extends AppTest {

	@Test
	public void routesGuestsToSplashAndUsersToFeeds() throws Exception {
		assertEquals(HipsterService.class.getName(), shadowOf(HPApplication.context()).getNextStartedService().getComponent().getClassName());
		assertEquals(5, SocialConnect.connectionTypes.length());

		// No one is logged in yet, so the splash screen comes next.
		next(open(Hipster.class), SplashActivity.class);

		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		Hipster launcher = open(Hipster.class);
		next(launcher, FeedsActivity.class);
		assertTrue(launcher.isFinishing());
	}
}
