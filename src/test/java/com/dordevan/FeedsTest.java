/*
 * Tests the feeds screen from one sign-in: Bob follows Ann, Ann has Twitter connected on the
 * backend, and no location provider is enabled. The first open must raise the location dialog, set
 * the alerts badge to 1 and show one toast about Twitter. Tab taps and page swipes must move the
 * pager and the active tab colour together. A second open must reuse the same dialog, send a
 * second CHANGED_SOCIAL_CONNECT broadcast and add no toast.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordevan.activity.feeds.FeedsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen. */
public class FeedsTest extends AppTest {

	@Test
	public void tabsSharingPrefsLocationAlertAndBadge() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		backend.follow(bob, ann);
		backend.connect(ann, "twitter");
		logIn(ann);
		LocationManager location = (LocationManager) HPApplication.context().getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers off, the screen has no location to use, so it asks
		// for one.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The flag is static and outlives earlier tests, so it is cleared here. The first open
		// below then raises the dialog, and the second open is expected not to.
		FeedsActivity.locationAlert = false;

		FeedsActivity feeds = open(FeedsActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location required", shadowOf(alert).getTitle().toString());
		TextView badge = feeds.findViewById(R.id.alerts);
		waitFor(() -> "1".equals(badge.getText().toString()) && badge.isShown());
		waitFor(() -> "Twitter connected. ".equals(ShadowToast.getTextOfLatestToast()));

		ViewGroup tabs = feeds.findViewById(R.id.navitems);
		ViewPager pager = feeds.findViewById(R.id.pager);
		String titles = "";
		// Tab labels are children 1 to 4 of the bar; child 0 is not a label and is skipped.
		for (int i = 1; i <= 4; i++)
			titles += ((TextView) tabs.getChildAt(i)).getText() + " ";
		assertEquals("Friends Nearby Global More ", titles);
		int active = feeds.getResources().getColor(R.color.navbarActive);
		// The first tab is active before any tap.
		assertEquals(active, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());

		// Tab child i drives pager page i - 1, so child 2 selects page 1.
		tap(tabs.getChildAt(2));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(active, ((TextView) tabs.getChildAt(2)).getCurrentTextColor());

		// a swipe to the left
		long t = SystemClock.uptimeMillis();
		// A leftward drag of 280 px over 300 ms: down at x=300, then 14 moves from x=280 to 20 in
		// 20 px steps, each timed at t+300-x (t+20 to t+280 ms), then up at t+300.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int x = 280; x >= 20; x -= 20)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 200, 0));
		// Runs the main looper's queued work so the page change settles before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		// The drag moves one page forward, from 1 to 2. Tab child 3 turns active and child 2 goes
		// back to the inactive colour.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(active, ((TextView) tabs.getChildAt(3)).getCurrentTextColor());
		assertEquals(feeds.getResources().getColor(R.color.navbarInactive), ((TextView) tabs.getChildAt(2)).getCurrentTextColor());

		// the location alert shows once; the sharing prefs, unchanged, show no toast
		open(FeedsActivity.class);
		// The same dialog object is still the latest, so the second open showed no new location
		// dialog.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		// Two CHANGED_SOCIAL_CONNECT broadcasts over the whole test, so the second open sent one
		// as well.
		waitFor(() -> shadowOf(HPApplication.context()).getBroadcastIntents().stream()
				.filter(sent -> sent.getAction().equals("CHANGED_SOCIAL_CONNECT")).count() == 2);
		// The only toast is the one from the first open.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
