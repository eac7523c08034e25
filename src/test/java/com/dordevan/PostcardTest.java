/*
 * Drives one postcard through the app against a backend the test seeds: Bob posts it at a place
 * and comments on it, Ann follows Bob, and 21 fans each like and view it. Ann opens it from her
 * feed, checks the details rows, and sends a comment on both the details screen and the comments
 * screen; after each send, unsent repeats the send with server errors on. She then opens the
 * author's profile, and checkPeople opens and pages the likers and viewers lists from the postcard
 * row. A second test renders a single comment row straight through CommentAdapter.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.postcard.PostcardCommentsActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.postcard.PostcardLikesActivity;
import com.dordevan.activity.postcard.PostcardViewsActivity;
import com.dordevan.activity.user.UserProfileActivity;
import com.dordevan.adapters.list.CommentAdapter;

import org.json.JSONObject;
import org.junit.Test;

/** A postcard's details, its comments screen, and who liked and viewed it. */
public class PostcardTest extends AppTest {

	@Test
	public void detailsCommentsLikersAndViewers() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		JSONObject harbor = backend.place(bob, "Harbor View", 41.5, -70.6);
		JSONObject card = backend.postcard(bob, harbor, "Boats");
		String path = "postcards/" + card.getString("id");
		backend.comment(bob, card, "Calm day");
		backend.follow(ann, bob);
		// a page of 20 likers and viewers and one more
		for (int i = 0; i < 21; i++) {
			JSONObject fan = backend.user("Fan", "No" + i);
			backend.like(fan, card);
			// Fetching the postcard with a fan's token counts as that fan viewing it, which is why
			// the viewers list later totals 22: these 21 plus Ann.
			backend.object(path + "?auth_token=" + fan.getString("auth_token"));
		}
		logIn(ann);

		FeedsActivity feeds = open(FeedsActivity.class);
		ViewPager pager = feeds.findViewById(R.id.pager);
		ListView feed = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.listview);
		// Ann's feed holds Bob's one postcard, and the counts in these tests add two to the number
		// of items, so 1 postcard gives 3 and the first item sits at position 1.
		waitFor(() -> feed.getAdapter().getCount() == 3);
		feed.performItemClick(row(feed, 1), 1, 1);

		// Postcard row, place row with its map (PlaceTest taps it), comments; a comment sent here
		PostcardDetailsActivity details = next(feeds, PostcardDetailsActivity.class);
		ListView rows = details.findViewById(R.id.listview);
		// Postcard row, place row and Bob's one comment make 3, plus one more row; the send below
		// brings it to 4 + 1 and puts the new comment at row 3.
		waitFor(() -> rows.getAdapter().getCount() == 3 + 1);
		assertEquals("Bob Ray", text(row(rows, 0), R.id.username));
		assertEquals("Harbor View", text(row(rows, 1), R.id.place_name));
		ImageView map = row(rows, 1).findViewById(R.id.map_icon);
		waitFor(() -> map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() == 64);
		assertEquals("Calm day", text(row(rows, 2), R.id.comment));
		((EditText) details.findViewById(R.id.input_text)).setText("Nice boats");
		tap(details.findViewById(R.id.send_btn));
		waitFor(() -> rows.getAdapter().getCount() == 4 + 1);
		assertEquals("Nice boats", text(row(rows, 3), R.id.comment));
		// The backend keeps comments in order, so index 0 is Bob's "Calm day" and index 1 is the
		// comment just sent.
		assertEquals("Nice boats", backend.array(path + "/comments").getJSONObject(1).getString("body"));
		unsent(details, "Lost words?");

		// The comments screen lists, sends, and opens an author
		tap(row(rows, 0).findViewById(R.id.comment_btn));
		PostcardCommentsActivity comments = next(details, PostcardCommentsActivity.class);
		ListView list = comments.findViewById(R.id.listview);
		// There are two comments so far, Bob's and the one sent from the details screen; the send
		// below makes three, which the backend count confirms.
		waitFor(() -> list.getAdapter().getCount() == 2 + 1);
		assertEquals("Calm day", text(row(list, 0), R.id.comment));
		((EditText) comments.findViewById(R.id.input_text)).setText("Who took it?");
		tap(comments.findViewById(R.id.send_btn));
		waitFor(() -> list.getAdapter().getCount() == 3 + 1);
		assertEquals("Who took it?", text(row(list, 2), R.id.comment));
		assertEquals(3, backend.array(path + "/comments").length());
		unsent(comments, "Lost words?");
		list.performItemClick(row(list, 0), 0, 0);
		UserProfileActivity author = next(comments, UserProfileActivity.class);
		assertEquals(bob.getString("id"), author.getIntent().getStringExtra("EXTRA_ID"));

		// Likers and viewers (Ann viewed it too), paged, with follow buttons
		checkPeople(details, R.id.like, PostcardLikesActivity.class, 21);
		checkPeople(details, R.id.views, PostcardViewsActivity.class, 22);
	}

	/** A comment that the server refuses stays in the field, and the spinner ends. */
	private void unsent(Activity screen, String comment) {
		serverErrors(true);
		EditText field = screen.findViewById(R.id.input_text);
		field.setText(comment);
		tap(screen.findViewById(R.id.send_btn));
		// Both parts matter: the hidden spinner shows the request has ended, and the unchanged
		// text shows that the refused comment was not cleared.
		waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE && field.getText().toString().equals(comment));
		serverErrors(false);
		// Errors are off again and the box is empty, so the caller's next steps start from a
		// working server.
		field.setText("");
	}

	/** A comment whose author has no picture still shows the author and the comment. */
	@Test
	public void commentWithoutAuthorPictureShowsNameAndBody() throws Exception {
		Activity screen = open(Activity.class);
		View row = CommentAdapter.getView(screen.getLayoutInflater(), new JSONObject().put("user_name", "Bob Ray").put("body", "Calm day"), 0, null,
				new FrameLayout(screen));
		assertEquals("Bob Ray", text(row, R.id.username));
		assertEquals("Calm day", text(row, R.id.comment));
	}

	private void checkPeople(Activity details, int counterId, Class<? extends Activity> screen, int total) {
		tap(row(details.findViewById(R.id.listview), 0).findViewById(counterId));
		Activity people = next(details, screen);
		ListView list = people.findViewById(R.id.listview);
		// A first page holds 20 people plus the two extra rows, and Fan No0, the first fan made,
		// comes first.
		waitFor(() -> list.getAdapter().getCount() == 20 + 2);
		assertEquals("Fan No0", text(row(list, 1), R.id.username));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.follow_btn).getVisibility());
		// Called only to build row 19 near the end of the first page; the wait after it expects
		// the rest to arrive, 21 likers or 22 viewers in all.
		row(list, 19);
		waitFor(() -> list.getAdapter().getCount() == total + 2);
	}
}
