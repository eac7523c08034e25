/*
 * Tests the Friends feed: the first pager page's list of followed users' and one's own postcards.
 * openFeed signs in, opens the feeds screen and stores the screen and its list in fields. id,
 * assertNewestFirst and likeButton read those fields. The tests check paging by scroll, pull to
 * refresh and prepending newer postcards. They also check like and unlike against the server's
 * counts, deleting one's own postcard, and a row built from a postcard with no user picture.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.adapters.list.PostcardAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPSessionData;
import com.dordevan.ui.button.HPIconLabelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Friends feed, like / unlike, delete own postcard. */
public class FriendsFeedTest extends AppTest {

	/**
	 * Set by openFeed; every helper below reads these, so openFeed must run first.
	 */
	private FeedsActivity feeds;
	private ListView list;

	private void openFeed(JSONObject user) throws Exception {
		logIn(user);
		feeds = open(FeedsActivity.class);
		ViewPager pager = feeds.findViewById(R.id.pager);
		// The feed list lives in the view of the pager's first page.
		list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
		// Postcards have loaded, and the signed-in user's record now holds likes_ids.
		waitFor(() -> list.getAdapter().getCount() > 2 && HPSessionData.instance().getMyData().has("likes_ids"));
	}

	/** The id of the postcard at a list position (0 is the pull header). */
	private String id(int position) {
		// Rows hold JSONObjects. optString gives "" when a row has no id.
		return ((JSONObject) list.getAdapter().getItem(position)).optString("id");
	}

	/** The postcards shown are distinct and newest first; returns how many. */
	private int assertNewestFirst() {
		// Position 0 is the pull header and one more row follows the postcards, so postcards fill
		// positions 1 to n. For a count of 22, n is 20, and pairs (1,2) through (19,20) are
		// compared. A strictly falling id means no repeats, taking a larger id as newer.
		int n = list.getAdapter().getCount() - 2;
		for (int i = 2; i <= n; i++)
			assertTrue(Long.parseLong(id(i - 1)) > Long.parseLong(id(i)));
		return n;
	}

	@Test
	public void feedRefreshesPagesAndOpensDetails() throws Exception {
		// Ann sees 22 postcards: her own, Bob's 20 and Bob's newest. Cal's is left out because Ann
		// follows only Bob. The first page holds 20, starting with Bob's newest.
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray"), cal = backend.user("Cal", "Orr");
		backend.follow(ann, bob);
		JSONObject mine = backend.postcard(ann, null, "mine");
		for (int i = 0; i < 20; i++)
			backend.postcard(bob, null, "card " + i);
		JSONObject bobs = backend.postcard(bob, null, "newest");
		backend.postcard(cal, null, "not followed");
		openFeed(ann);
		assertEquals(20, assertNewestFirst());
		assertEquals(bobs.getString("id"), id(1));

		// a scroll to the last row loads the older ones (the end_at cursor)
		row(list, 20);
		// The older page adds Bob's oldest card and Ann's own, which was made first and so ends up
		// last, at position 22.
		waitFor(() -> list.getAdapter().getCount() == 22 + 2 && feeds.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(22, assertNewestFirst());
		assertEquals(mine.getString("id"), id(22));

		// A tap on row 2 hands that postcard's JSON to the details screen.
		list.performItemClick(row(list, 2), 2, 2);
		PostcardDetailsActivity details = next(feeds, PostcardDetailsActivity.class);
		assertEquals(id(2), new JSONObject(details.getIntent().getStringExtra("EXTRA_POSTCARD_JSON")).getString("id"));

		// pull to refresh: down, down past the header, up
		JSONObject fresh = backend.postcard(bob, null, "fresh");
		row(list, 0);
		pull(list);
		waitFor(() -> id(1).equals(fresh.optString("id")));
		// Back to 20 after the refresh, so a pull replaces the list with the newest page instead
		// of adding to it.
		assertEquals(20, assertNewestFirst());

		// newer postcards join the top (the start_at cursor), as after an upload
		JSONObject newer = backend.postcard(ann, null, "newer");
		HPAPI.loadFeedNew();
		// The newer postcard is prepended, so the count grows from 20 to 21.
		waitFor(() -> list.getAdapter().getCount() == 21 + 2);
		assertEquals(newer.getString("id"), id(1));
		assertEquals(21, assertNewestFirst());
	}

	/** The server's answer for a path: an object's field, or an array's length. */
	private int server(String path, String field) {
		try {
			// A null field means the path is an array and its length is returned. Checked
			// exceptions are wrapped so that lambdas passed to waitFor can call this.
			return field == null ? backend.array(path).length() : backend.object(path).getInt(field);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Button likeButton(int position) {
		return row(list, position).findViewById(R.id.like_btn);
	}

	@Test
	public void likeUnlikeAndDeleteOwnPostcard() throws Exception {
		// Newest first, the feed shows Ann's own card at 1, Bob's newer at 2 and Bob's older at 3.
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		backend.follow(ann, bob);
		String olderPath = "postcards/" + backend.postcard(bob, null, "older").getString("id");
		JSONObject newer = backend.postcard(bob, null, "newer");
		String newerPath = "postcards/" + newer.getString("id");
		backend.postcard(ann, null, "mine");
		openFeed(ann);

		tap(likeButton(2));
		waitFor(() -> server(newerPath, "likes_count") == 1);
		assertEquals("Liked", likeButton(2).getText().toString());
		tap(likeButton(3));
		waitFor(() -> server(olderPath, "likes_count") == 1);

		// unliking the first keeps the other one liked
		tap(likeButton(2));
		waitFor(() -> server(newerPath, "likes_count") == 0);
		assertEquals("Like", likeButton(2).getText().toString());
		assertEquals("Liked", likeButton(3).getText().toString());

		// Bob's row offers no delete; Ann's own row 1 does.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.delete).getVisibility());
		tap(row(list, 1).findViewById(R.id.delete));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// Confirming the dialog removes Ann's only postcard on the server. Bob's two cards remain,
		// so the count is 2 + 2, and newer moves to position 1.
		waitFor(() -> server("people/" + ann.optString("id") + "/postcards", null) == 0);
		assertEquals(2 + 2, list.getAdapter().getCount());
		assertEquals(newer.getString("id"), id(1));
	}

	/** A postcard whose user has no picture still shows its user and counts, and its Like likes it. */
	@Test
	public void postcardWithoutUserPictureKeepsItsRow() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray"), card = backend.postcard(bob, null, "at sea");
		backend.comment(bob, card, "calm");
		String path = "postcards/" + card.getString("id");
		// The card is read back from the server, then its user_image is removed. The adapter is
		// given it directly, without going through the feed.
		card = backend.object(path);
		card.remove("user_image");
		logIn(ann);
		Activity screen = open(Activity.class);
		PostcardAdapter cards = new PostcardAdapter(screen);
		cards.setDataSource(new JSONArray().put(card));
		View row = cards.getView(0, null, new FrameLayout(screen));
		assertEquals("Bob Ray", text(row, R.id.username));
		// The comment count is 1, from the single comment added above.
		assertEquals("1", ((HPIconLabelView) row.findViewById(R.id.comment)).labelView.getText().toString());
		tap(row.findViewById(R.id.like_btn));
		waitFor(() -> server(path, "likes_count") == 1);
	}
}
