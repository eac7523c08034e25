/*
 * Seeds a backend where Ann follows Cat, Dan and Bob, and Bob follows Cat and Dan and posts 21
 * postcards; the first test reaches Bob's profile by tapping his name in Ann's feed. That test
 * checks the action bar, the counts in the tab titles, paging of the postcards tab, Ann's own row
 * among Bob's followers, and follow and unfollow from the friends tab and the action bar, each
 * confirmed on the backend through follows. The second test turns server errors on and checks that
 * failed refresh and next-page loads end their spinners and that a missed page still loads later.
 * page reads a tab's view from the ViewPager's fragments, and the last test renders a single
 * PeopleListAdapter row.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.PeopleListAdapter;
import com.dordevan.data.HPSessionData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A user's profile, its three tabs, and follow / unfollow there and in people rows. */
public class ProfileTest extends AppTest {

	@Test
	public void profileTabsAndFollowing() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		JSONObject cat = backend.user("Cat", "Kim"), dan = backend.user("Dan", "Fox");
		for (int i = 0; i < 21; i++)
			backend.postcard(bob, null, "card " + i);
		backend.follow(bob, cat);
		backend.follow(bob, dan);
		backend.follow(ann, cat);
		backend.follow(ann, dan);
		backend.follow(ann, bob);
		logIn(ann);

		FeedsActivity feeds = open(FeedsActivity.class);
		ListView feed = page(feeds, 0).findViewById(R.id.listview);
		// The first page shows 20 of Bob's 21 postcards (20 + 2); the wait also covers Ann's three
		// friend ids in HPSessionData, before any follow state is read.
		waitFor(() -> feed.getAdapter().getCount() == 22 && HPSessionData.instance().getMyFriendsIds().length() == 3);
		tap(row(feed, 1).findViewById(R.id.header));
		UserProfileActivity profile = next(feeds, UserProfileActivity.class);

		// the action bar: name, photo, follow state; the tab titles carry the counts
		View bar = profile.findViewById(R.id.actionbar), unfollow = bar.findViewById(R.id.unfollow_btn), follow = bar.findViewById(R.id.follow_btn);
		ImageView photo = bar.findViewById(R.id.userimage);
		waitFor(() -> text(bar, R.id.username).equals("Bob Ray") && photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 100);
		assertEquals(View.VISIBLE, unfollow.getVisibility());
		assertEquals(View.GONE, follow.getVisibility());
		ViewGroup tabs = profile.findViewById(R.id.navitems);
		// Ann is Bob's one follower and Cat and Dan are his two friends; the titles sit at
		// children 1 to 3 of the tab bar.
		assertEquals("21 Postcards", text(tabs.getChildAt(1), R.id.title));
		assertEquals("1 Followers", text(tabs.getChildAt(2), R.id.title));
		assertEquals("2 Friends", text(tabs.getChildAt(3), R.id.title));

		// postcards, paged
		ListView cards = page(profile, 0).findViewById(R.id.listview);
		waitFor(() -> cards.getAdapter().getCount() == 20 + 2);
		assertEquals("Bob Ray", text(row(cards, 1), R.id.username));
		// Building row 20, at the end of the first page, brings in the 21st postcard, for 21 + 2.
		row(cards, 20);
		waitFor(() -> cards.getAdapter().getCount() == 21 + 2);

		// followers: Ann's own row has no buttons
		tap(tabs.findViewWithTag(1));
		ListView followers = page(profile, 1).findViewById(R.id.listview);
		waitFor(() -> followers.getAdapter().getCount() == 1 + 2);
		assertEquals("Ann Lee", text(row(followers, 1), R.id.username));
		// Neither Follow nor Unfollow shows on the row of the user who is viewing.
		assertEquals(View.INVISIBLE, row(followers, 1).findViewById(R.id.follow_btn).getVisibility());
		assertEquals(View.INVISIBLE, row(followers, 1).findViewById(R.id.unfollow_btn).getVisibility());

		// friends: unfollowing Cat keeps Dan's row on Unfollow; following Cat again
		tap(tabs.findViewWithTag(2));
		ListView friends = page(profile, 2).findViewById(R.id.listview);
		waitFor(() -> friends.getAdapter().getCount() == 2 + 2);
		assertEquals("Cat Kim", text(row(friends, 1), R.id.username));
		tap(row(friends, 1).findViewById(R.id.unfollow_btn));
		// The unfollow is confirmed on the backend; Cat's row then offers Follow, while Dan's row,
		// which was not touched, keeps Unfollow.
		waitFor(() -> !follows(ann, cat));
		assertEquals(View.VISIBLE, row(friends, 1).findViewById(R.id.follow_btn).getVisibility());
		assertEquals(View.VISIBLE, row(friends, 2).findViewById(R.id.unfollow_btn).getVisibility());
		assertEquals(View.INVISIBLE, row(friends, 2).findViewById(R.id.follow_btn).getVisibility());
		tap(row(friends, 1).findViewById(R.id.follow_btn));
		waitFor(() -> follows(ann, cat));
		assertEquals(View.VISIBLE, row(friends, 1).findViewById(R.id.unfollow_btn).getVisibility());

		// the action bar's buttons
		tap(unfollow);
		waitFor(() -> !follows(ann, bob));
		assertEquals(View.VISIBLE, follow.getVisibility());
		tap(follow);
		waitFor(() -> follows(ann, bob));
		assertEquals(View.VISIBLE, unfollow.getVisibility());
	}

	@Test
	public void failedLoadsEndTheSpinnersAndTheMissedPageComesLater() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		backend.postcard(bob, null, "card");
		for (int i = 0; i < 21; i++)
			backend.follow(backend.user("Fan", "No" + i), bob);
		logIn(ann);
		UserProfileActivity profile = open(UserProfileActivity.class,
				new Intent(HPApplication.context(), UserProfileActivity.class).putExtra("EXTRA_ID", bob.getString("id")));
		ListView cards = page(profile, 0).findViewById(R.id.listview), followers = page(profile, 1).findViewById(R.id.listview);
		View loading = profile.findViewById(R.id.loading);
		// Bob has one postcard (1 + 2) and 21 followers, 20 of them on the first page; the loading
		// indicator must be gone before errors start.
		waitFor(() -> cards.getAdapter().getCount() == 1 + 2 && followers.getAdapter().getCount() == 20 + 2
				&& loading.getVisibility() == View.GONE);

		// the server answers with an error: a pull and a next page fail
		serverErrors(true);
		pull(cards);
		waitFor(() -> cards.findViewById(R.id.spinner).getVisibility() == View.GONE);
		tap(profile.findViewById(R.id.navitems).findViewWithTag(1));
		// the friends page, made beside the followers page, fails first, so its end cannot pass for the next page's
		waitFor(() -> loading.getVisibility() == View.GONE);
		// Row 19 ends the first page of followers, so the next page is requested here, and with
		// errors on it fails.
		row(followers, 19);
		waitFor(() -> loading.getVisibility() == View.GONE);

		// the server answers again: the next page that failed comes
		serverErrors(false);
		// With errors off, rows 1 and 19 are built again, and this time the 21st follower arrives.
		row(followers, 1);
		row(followers, 19);
		waitFor(() -> followers.getAdapter().getCount() == 21 + 2);
	}

	private static View page(Activity screen, int index) {
		ViewPager pager = screen.findViewById(R.id.pager);
		// Returns the root view of the fragment at index; tabs 0, 1 and 2 hold postcards,
		// followers and friends, matching the tags tapped above.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	/** A person without a picture still shows a name, and Follow follows that person. */
	@Test
	public void personWithoutPictureShowsNameAndFollows() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		logIn(ann);
		Activity screen = open(Activity.class);
		PeopleListAdapter people = new PeopleListAdapter(screen);
		// The row's data holds only an id and a name, with no picture.
		people.setDataSource(new JSONArray().put(new JSONObject().put("id", bob.getString("id")).put("name", "Bob Ray")));
		View row = people.getView(0, null, new FrameLayout(screen));
		assertEquals("Bob Ray", text(row, R.id.username));
		tap(row.findViewById(R.id.follow_btn));
		waitFor(() -> follows(ann, bob));
	}

	private boolean follows(JSONObject user, JSONObject other) {
		try {
			// Reads user's friends from the backend and looks for other's id as it appears in the
			// JSON text; checked exceptions are rethrown unchecked, so callers such as the waitFor
			// conditions need not declare them.
			return backend.array("people/" + user.getString("id") + "/friends").toString().contains("\"id\":\"" + other.getString("id") + "\"");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
