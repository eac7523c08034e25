/*
 * Drives the Global tab of the feeds screen against the backend stub. It seeds 22 postcards and
 * checks that the popular and newest grids show two a row, page when scrolled to the end, load
 * again when switched back, and that a tap on a cell opens that postcard's details. A second test
 * calls the grid adapter's row click directly. shown() reads the adapter's dataSource, so the
 * waits can compare it by identity with the session's popular or newest array to tell which list
 * the grid is bound to.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.adapters.grid.GlobalAdapter;
import com.dordevan.data.HPSessionData;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Global tab's popular and newest grids. */
public class GlobalTest extends AppTest {

	@Test
	public void switchesPagesAndOpensDetails() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		// One oldest postcard plus 21 more. After the loop newest is "card 20" and second is "card
		// 19", so there are 22 postcards, two more than a first page of 20.
		JSONObject oldest = backend.postcard(bob, null, "oldest"), second = null, newest = null;
		for (int i = 0; i < 21; i++) {
			second = newest;
			newest = backend.postcard(bob, null, "card " + i);
		}
		// Ann's like is the only one, so the oldest postcard heads the popular grid.
		backend.like(ann, oldest);
		logIn(ann);

		FeedsActivity feeds = open(FeedsActivity.class);
		ViewPager pager = feeds.findViewById(R.id.pager);
		tap(feeds.findViewById(R.id.navbar).findViewWithTag(2));
		// The page at pager index 2 holds the grid and its popular and newest buttons.
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
		ListView list = page.findViewById(R.id.listview);
		View loading = feeds.findViewById(R.id.loading);
		HPSessionData data = HPSessionData.instance();

		// popular first, two wide
		waitFor(() -> shown(list) == data.getPopular() && shown(list).length() == 20);
		assertEquals(oldest.getString("image_large"), row(list, 1).findViewById(R.id.img1).getTag());

		tap(page.findViewById(R.id.newest));
		waitFor(() -> shown(list) == data.getNewest() && shown(list).length() == 20);
		assertEquals(newest.getString("image_large"), row(list, 1).findViewById(R.id.img1).getTag());
		// Row 1 pairs the two newest: card 20 in the left cell, card 19 in the right.
		assertEquals(second.getString("image_large"), row(list, 1).findViewById(R.id.img2).getTag());
		// a scroll to the end pages, and the overlay hides once all are loaded
		row(list, 10);
		// Rows 1 to 10 hold the first 20 postcards, so reaching row 10 asks for the next page and
		// the count grows to all 22.
		waitFor(() -> shown(list).length() == 22);
		row(list, 11);
		waitFor(() -> data.loadedAllNewest);
		row(list, 10);
		assertEquals(View.GONE, loading.getVisibility());

		// back to popular and to newest again: the reloaded list pages again
		tap(page.findViewById(R.id.popular));
		waitFor(() -> shown(list) == data.getPopular());
		tap(page.findViewById(R.id.newest));
		waitFor(() -> shown(list) == data.getNewest() && shown(list).length() == 20);
		row(list, 10);
		waitFor(() -> shown(list).length() == 22);

		// a tap on the right half of the first row opens its second postcard
		View first = row(list, 1);
		// Three quarters of the width lands in the right cell of row 1, which is card 19.
		press(list, list.getWidth() * 3 / 4f, first.getTop() + first.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		PostcardDetailsActivity details = next(feeds, PostcardDetailsActivity.class);
		assertEquals(second.getString("id"), new JSONObject(details.getIntent().getStringExtra("EXTRA_POSTCARD_JSON")).getString("id"));
	}

	/** The adapter's own row click opens the row's first postcard, not the one at the row's number. */
	@Test
	public void adaptersRowClickOpensThatRowsPostcard() throws Exception {
		Activity screen = open(Activity.class);
		GlobalAdapter grid = new GlobalAdapter(screen);
		JSONArray cards = new JSONArray();
		for (int i = 0; i < 4; i++)
			cards.put(new JSONObject().put("id", "" + i).put("image_large", ""));
		grid.setDataSource(cards);
		// Two postcards a row put row 1's first postcard at index 1 × 2 = 2, so the started screen
		// gets the postcard with id "2".
		grid.getPostcardClick(screen).onItemClick(null, null, 1, 1);
		assertEquals("2", new JSONObject(shadowOf(screen).getNextStartedActivity().getStringExtra("EXTRA_POSTCARD_JSON")).getString("id"));
	}

	private static JSONArray shown(ListView list) {
		return ((GlobalAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).dataSource;
	}
}
