package com.dordevan;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.activity.more.search.SearchActivity;
import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;
import com.dordevan.activity.user.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;

/** J29: a query finds a person, a place and a postcard; a tap opens each. */
public class SearchTest extends MoreScreens {

	@Test
	public void findsAndOpensPeoplePlacesAndPostcards() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Harbor");
		JSONObject inn = backend.place(ann, "Harbor Inn", 40.1, -70.1);
		JSONObject card = backend.postcard(ann, inn, "boats at the harbor");
		backend.postcard(ann, null, "a hill");
		logIn(ann);

		SearchActivity search = fromMore(5, SearchActivity.class);
		TextView box = (TextView) search.findViewById(R.id.input_text);
		box.setText("harbor");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) search.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() > 3);
		String[] titles = { "Bob Harbor", "Harbor Inn", "boats at the harbor", null };
		for (int i = 0; i < 4; i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.result);
			assertEquals(titles[i], title == null ? null : title.getText().toString());
		}

		tapRow(list, 0);
		opens(search, UserProfileActivity.class, bob);
		tapRow(list, 1);
		opens(search, PlaceProfileActivity.class, inn);
		tapRow(list, 2);
		opens(search, PostcardDetailsActivity.class, card);
	}
}
