/*
 * Exercises the feeds screen's options menu in one run. Refresh picks up a postcard added on the
 * server, home returns the pager to its first page, and log out clears the stored token, the user
 * id and the session feed, then ends on the splash screen by way of the launcher. The screen is
 * built through an ActivityController so the test can pause it and hand it the home intent itself.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.login.SplashActivity;
import com.dordevan.data.HPSessionData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The feeds' options menu: refresh, home, log out. */
public class MenuTest extends AppTest {

	@Test
	public void refreshesGoesHomeAndLogsOut() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		backend.follow(ann, bob);
		backend.postcard(bob, null, "first");
		logIn(ann);
		ActivityController<FeedsActivity> control = Robolectric.buildActivity(FeedsActivity.class).setup();
		FeedsActivity feeds = control.get();
		ListView friends = feeds.findViewById(R.id.listview);
		waitFor(() -> friends.getCount() == friends.getHeaderViewsCount() + 2);

		backend.postcard(bob, null, "second");
		shadowOf(feeds).clickMenuItem(R.id.refresh);
		// Bob's newer postcard adds one row and comes first after the headers.
		waitFor(() -> friends.getCount() == friends.getHeaderViewsCount() + 3);
		assertEquals("second", ((JSONObject) friends.getItemAtPosition(friends.getHeaderViewsCount())).getString("note"));

		ViewPager pager = feeds.findViewById(R.id.pager);
		tap(feeds.findViewById(R.id.navbar).findViewWithTag(3));
		assertEquals(3, pager.getCurrentItem());
		shadowOf(feeds).clickMenuItem(R.id.home);
		// the system's part: FeedsActivity is singleTop, on top and resumed
		Intent home = shadowOf(feeds).getNextStartedActivity();
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Pausing first and resuming afterwards follows the order the system uses to deliver a new
		// intent to a resumed activity.
		control.pause().newIntent(home).resume();
		assertEquals(0, pager.getCurrentItem());

		shadowOf(feeds).clickMenuItem(R.id.logout);
		assertFalse(HPApplication.context().getPreferences().contains("auth_token"));
		assertFalse(HPApplication.context().getPreferences().contains("user_id"));
		assertEquals(0, HPSessionData.instance().getFeed().length());
		assertTrue(feeds.isFinishing());
		// Logging out goes to the launcher, which has no token and so routes on to splash.
		next(next(feeds, Hipster.class), SplashActivity.class);
	}
}
