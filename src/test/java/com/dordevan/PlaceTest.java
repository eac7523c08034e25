/*
 * Opens a place's profile from the place row of a postcard's details. It checks the header, the
 * paged postcards, a failed page that is retried, and the map intent sent by tapping the name.
 * Twenty-one postcards at the place and one elsewhere give a first page of 20 and a second page of
 * one.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.activity.postcard.PostcardDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;

/** A place's profile, opened from a postcard's place row. */
public class PlaceTest extends AppTest {

	@Test
	public void placeProfilePagesAndOpensTheMap() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		JSONObject harbor = backend.place(ann, "Harbor View", "1 Dock Street", 41.5, -70.6);
		JSONObject card = null;
		for (int i = 0; i < 21; i++)
			card = backend.postcard(ann, harbor, "card " + i);
		backend.postcard(ann, null, "elsewhere");
		logIn(ann);

		Intent intent = new Intent(HPApplication.context(), PostcardDetailsActivity.class);
		PostcardDetailsActivity details = open(PostcardDetailsActivity.class, intent.putExtra("EXTRA_POSTCARD_JSON", card.toString()));
		ListView rows = details.findViewById(R.id.listview);
		// Row 1 of the details list is the place row.
		rows.performItemClick(row(rows, 1), 1, 1);
		PlaceProfileActivity place = next(details, PlaceProfileActivity.class);

		// the action bar: name, address and the most popular postcard's image
		waitFor(() -> text(place.findViewById(R.id.actionbar), R.id.placename).equals("Harbor View\n1 Dock Street\n"));
		assertEquals(card.getString("image_large"), place.findViewById(R.id.placeimage).getTag());

		// its postcards, paged
		ListView list = place.findViewById(R.id.listview);
		// 20 postcards plus two other adapter items.
		waitFor(() -> list.getAdapter().getCount() == 20 + 2);
		// the server answers with an error: the next page fails, its spinner ends, and it comes later
		serverErrors(true);
		row(list, 20);
		waitFor(() -> place.findViewById(R.id.loading).getVisibility() == View.GONE);
		serverErrors(false);
		// Scrolling away and back to row 20 asks for the failed page again.
		row(list, 1);
		row(list, 20);
		waitFor(() -> list.getAdapter().getCount() == 21 + 2);

		tap(place.findViewById(R.id.placename));
		Intent map = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI carries the coordinates as both centre and query, with the place name in
		// brackets.
		assertEquals("geo:41.5,-70.6?q=41.5,-70.6 (Harbor View)", map.getData().toString());
	}
}
