/*
 * Seeds Ann with a place and two postcards and Bob, whose last name is Harbor, then searches
 * "harbor" from the More screen. The results list a person, a place and a postcard in that order,
 * followed by a row with no result title, and a tap on each opens the matching profile or details
 * screen. Stopping the server at the end makes the next search fail, which must end the spinner
 * and show a toast.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.activity.more.search.SearchActivity;
import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.user.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A query finds a person, a place and a postcard; a tap opens each; a failed search says so. */
public class SearchTest extends MoreScreens {

	@Test
	public void findsAndOpensPeoplePlacesAndPostcards() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Harbor");
		JSONObject inn = backend.place(ann, "Harbor Inn", 40.1, -70.1);
		JSONObject card = backend.postcard(ann, inn, "boats at the harbor");
		backend.postcard(ann, null, "a hill");
		logIn(ann);

		SearchActivity search = fromMore(5, SearchActivity.class);
		TextView box = search.findViewById(R.id.input_text);
		box.setText("harbor");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = search.findViewById(R.id.listview);
		// "a hill" does not match, so three results plus the untitled fourth row are expected.
		waitFor(() -> list.getChildCount() > 3);
		String[] titles = { "Bob Harbor", "Harbor Inn", "boats at the harbor", null };
		for (int i = 0; i < 4; i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.result);
			assertEquals(titles[i], title == null ? null : title.getText().toString());
		}

		tapRow(list, 0);
		opens(search, UserProfileActivity.class, bob);
		tapRow(list, 1);
		opens(search, PlaceProfileActivity.class, inn);
		tapRow(list, 2);
		opens(search, PostcardDetailsActivity.class, card);

		// with the server gone a search stops its spinner and says it failed
		server.stop();
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertTrue(ShadowToast.showedToast("Search failed, try again."));
	}
}
