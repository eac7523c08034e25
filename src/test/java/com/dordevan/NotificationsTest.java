/*
 * Drives the alerts screen, opened from the More tab, with 23 seeded alerts for Ann: twenty
 * comments, a follow, a like and a tag. It checks the badge count, and that reading the alerts
 * clears the server's unread count and, on resume, the badge. Scrolling to the end loads the last
 * 3 and a pull reloads the first 20, both without duplicate ids, and each kind of alert opens its
 * own screen. A second test calls the grid adapter directly for its follow buttons and cell reuse.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dordevan.activity.more.notifications.NotificationsListActivity;
import com.dordevan.activity.postcard.PostcardCommentsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.grid.NotificationsAdapter;
import com.dordevan.adapters.list.JSONAdapter;
import com.dordevan.data.HPSessionData;

import eu.erikw.PullToRefreshListView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Alerts of each kind, marked read, paged, pulled to refresh without repeats, and opened by kind. */
public class NotificationsTest extends MoreScreens {

	@Test
	public void showsPagesRefreshesAndOpensAlerts() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		JSONObject card = backend.postcard(ann, null, "at sea");
		for (int i = 1; i <= 20; i++)
			backend.comment(bob, card, "nice " + i);
		backend.follow(bob, ann);
		backend.like(bob, card);
		JSONObject tagged = backend.postcard(bob, null, "us", ann.getString("id"));
		logIn(ann);

		NotificationsListActivity alerts = fromMore(2, NotificationsListActivity.class);
		TextView badge = feeds.get().findViewById(R.id.alerts);
		// 20 comments + follow + like + tag = 23 unread.
		waitFor(() -> badge.getText().toString().equals("23") && badge.getVisibility() == View.VISIBLE);
		PullToRefreshListView list = alerts.findViewById(R.id.listview);
		JSONAdapter adapter = (JSONAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> adapter.getCount() == 20 && list.getChildCount() > 4);
		String[] messages = { "Bob tagged you in a postcard.", "Bob liked your postcard.", "Bob started following you.", "\"nice 20\"" };
		for (int i = 0; i < 4; i++)
			assertEquals(messages[i], ((TextView) list.getChildAt(i + 1).findViewById(R.id.username)).getText().toString());
		waitFor(() -> me(ann).optInt("unread_alerts_count", -1) == 0);
		// The badge is redrawn on resume, after the server has counted the alerts as read.
		feeds.pause().resume();
		waitFor(() -> badge.getVisibility() == View.GONE);

		// the last row asks for the older page
		list.setSelection(20);
		waitFor(() -> adapter.getCount() == 23);
		assertDistinct(adapter.dataSource, 23);

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		TextView pull = list.findViewById(R.id.text);
		pull(list);
		waitFor(() -> pull.getText().toString().equals(alerts.getString(R.string.ptr_pull_to_refresh)));
		// A refresh replaces the list with the first page instead of adding to the 23.
		assertDistinct(adapter.dataSource, 20);

		// Rows 1 to 4 are the tag, like, follow and comment alerts. They open the tagged postcard,
		// Ann's postcard, Bob's profile and the comments.
		tapRow(list, 1);
		opens(alerts, PostcardDetailsActivity.class, tagged);
		tapRow(list, 2);
		opens(alerts, PostcardDetailsActivity.class, card);
		tapRow(list, 3);
		opens(alerts, UserProfileActivity.class, bob);
		tapRow(list, 4);
		opens(alerts, PostcardCommentsActivity.class, card);

		// with the server gone a pull closes its header; the rows still shown end at the 20th, and with no
		// alerts loaded there is no older page to ask for
		server.stop();
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(list);
		waitFor(() -> pull.getText().toString().equals(alerts.getString(R.string.ptr_pull_to_refresh)));
		list.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		// No spinner means no request for an older page was started.
		assertEquals(View.GONE, alerts.findViewById(R.id.loading).getVisibility());
	}

	/** The alerts grid's Unfollow button unfollows, and a follow cell reused for a like keeps no buttons. */
	@Test
	public void alertsGridUnfollowsAndReusedCellsDropTheButtons() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		backend.follow(ann, bob);
		backend.follow(bob, ann);
		backend.like(bob, backend.postcard(ann, null, "at sea"));
		logIn(ann);
		// The session is given Ann's server record before the grid is built.
		HPSessionData.instance().setMyInfo(me(ann));
		Activity screen = open(Activity.class);
		NotificationsAdapter grid = new NotificationsAdapter(screen);
		grid.setDataSource(backend.array("alerts?auth_token=" + ann.getString("auth_token")));
		// Alerts come newest first, so index 0 is Bob's like and index 1 his earlier follow.
		assertEquals("new_follow", grid.findType(1));
		View cell = grid.getView(1, null, new FrameLayout(screen));
		tap(cell.findViewById(R.id.unfollow_btn));
		waitFor(() -> me(ann).optJSONArray("friends_ids").length() == 0);
		// The follow cell is passed back as convertView for the like at index 0.
		grid.getView(0, cell, new FrameLayout(screen));
		assertEquals(View.GONE, cell.findViewById(R.id.follow_btn).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.unfollow_btn).getVisibility());
	}

	/**
	 * Equal row and distinct-id counts mean that paging or refresh added no duplicates.
	 */
	private static void assertDistinct(JSONArray rows, int count) {
		HashSet<String> ids = new HashSet<String>();
		for (int i = 0; i < rows.length(); i++)
			ids.add(rows.optJSONObject(i).optString("id"));
		assertEquals(count, rows.length());
		assertEquals(count, ids.size());
	}
}
