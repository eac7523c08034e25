/*
 * Runs the guest path from the launcher. With no login the app lands on the splash screen, whose
 * popular grid shows the 22 seeded postcards two a row and pages at its end. Opening the top
 * postcard shows the restricted details screen with owner, place and comment rows. There, liking
 * or the camera shows the popup instead of acting.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dordevan.activity.login.SplashActivity;
import com.dordevan.activity.postcard.RestrictedPostcardDetailsActivity;
import com.dordevan.data.HPSessionData;

import org.json.JSONObject;
import org.junit.Test;

/** A guest browses the popular grid and opens a postcard. */
public class GuestTest extends AppTest {

	@Test
	public void guestBrowsesPopularAndViewsAPostcard() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray");
		JSONObject park = backend.place(ann, "Green Park", 40.1, -70.1);
		JSONObject newest = null;
		for (int i = 0; i < 21; i++)
			newest = backend.postcard(bob, null, "card " + i);
		// Created last and the only one liked and commented, so it heads the popular grid, ahead
		// of card 20.
		JSONObject top = backend.postcard(ann, park, "Top");
		backend.like(bob, top);
		backend.comment(bob, top, "Lovely light");

		SplashActivity splash = next(open(Hipster.class), SplashActivity.class);
		ListView list = splash.findViewById(R.id.listview);
		View loading = splash.findViewById(R.id.loading);
		// two wide: 20 postcards make 10 rows (and the footer)
		waitFor(() -> list.getAdapter().getCount() == 10 + 1);
		assertEquals(top.getString("image_large"), row(list, 0).findViewById(R.id.img1).getTag());
		assertEquals(newest.getString("image_large"), row(list, 0).findViewById(R.id.img2).getTag());
		// a scroll to the end loads the next pages; the overlay hides once all are loaded
		row(list, 9);
		// The last two postcards fill an 11th row.
		waitFor(() -> list.getAdapter().getCount() == 11 + 1);
		row(list, 10);
		waitFor(() -> HPSessionData.instance().loadedAllPopular);
		row(list, 9);
		assertEquals(View.GONE, loading.getVisibility());

		tap(row(list, 0).findViewById(R.id.img1));
		RestrictedPostcardDetailsActivity details = next(splash, RestrictedPostcardDetailsActivity.class);
		ListView rows = details.findViewById(R.id.listview);
		// Three rows for owner, place and the comment, plus one more adapter item.
		waitFor(() -> rows.getAdapter().getCount() == 3 + 1);
		assertEquals("Ann Lee", text(row(rows, 0), R.id.username));
		assertEquals("Green Park", text(row(rows, 1), R.id.place_name));
		assertEquals("Lovely light", text(row(rows, 2), R.id.comment));
		View popup = details.findViewById(R.id.popup);
		assertEquals(View.GONE, popup.getVisibility());
		tap(row(rows, 0).findViewById(R.id.like_btn));
		assertEquals(View.VISIBLE, popup.getVisibility());
		// Dismissing the popup first shows that the camera button opens it again on its own.
		tap(popup);
		tap(details.findViewById(R.id.camera_button));
		assertEquals(View.VISIBLE, popup.getVisibility());
	}
}
