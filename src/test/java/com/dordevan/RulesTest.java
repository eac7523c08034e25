package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dordevan.adapters.grid.GlobalAdapter;
import com.dordevan.adapters.list.PostcardAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.ui.button.HPIconLabelView;
import com.dordevan.utils.ui.LineBreaker;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the screens rest on: how long ago a feed row says its postcard was taken, how the grid pairs postcards, and how a postcard label breaks into lines. */
@RunWith(RobolectricTestRunner.class)
// the adapters read the clock through Robolectric, so "now" holds still
@Config(instrumentedPackages = "com.dordevan.adapters")
public class RulesTest {

	@Test
	public void feedRowsSayHowLongAgo() throws Exception {
		long now = 1700000000000L, day = 86400;
		SystemClock.setCurrentTimeMillis(now);
		Object[][] ages = { { 1L, "A second ago" }, { 2L, "2 seconds ago" }, { 59L, "59 seconds ago" }, { 60L, "A minute ago" },
				{ 119L, "A minute ago" }, { 120L, "2 minutes ago" }, { 3599L, "59 minutes ago" }, { 3600L, "An hour ago" },
				{ 7200L, "2 hours ago" }, { day - 1, "23 hours ago" }, { day, "A day ago" }, { 2 * day, "2 days ago" },
				{ 7 * day, "A week ago" }, { 29 * day, "4 weeks ago" }, { 30 * day, "A month ago" }, { 60 * day, "2 months ago" },
				{ 364 * day, "12 months ago" }, { 365 * day, "A year ago" }, { 730 * day, "2 years ago" } };
		JSONArray rows = new JSONArray();
		for (Object[] age : ages)
			rows.put(new JSONObject().put("image_large", "").put("image_large_2x", "").put("user_image", "").put("user_name", "Ann")
					.put("user_id", "1").put("id", "2").put("views_count", 0).put("likes_count", 0).put("comments_count", 0)
					.put("photo_created_at", HPAPI.dateFormatter.format(new Date(now - 1000 * (Long) age[0]))));
		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		PostcardAdapter adapter = new PostcardAdapter(feed);
		adapter.setDataSource(rows);
		for (int i = 0; i < ages.length; i++) {
			HPIconLabelView time = adapter.getView(i, null, new FrameLayout(feed)).findViewById(R.id.time);
			assertEquals(ages[i][1], time.labelView.getText().toString());
		}
	}

	/** The grid's rows hold two postcards, and an odd last one a row of its own, whose right half shows and opens nothing. */
	@Test
	public void gridGivesTheLastOddPostcardARow() throws Exception {
		Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
		GlobalAdapter grid = new GlobalAdapter(splash);
		grid.restricted = true;
		grid.setDataSource(new JSONArray().put(new JSONObject().put("id", "1").put("image_large", "")));
		assertEquals(1, grid.getCount());
		View row = grid.getView(0, null, new FrameLayout(splash));
		ImageView right = row.findViewById(R.id.img2);
		assertNull(right.getDrawable());
		right.performClick();
		assertNull(shadowOf(splash).getNextStartedActivity());
		row.findViewById(R.id.img1).performClick();
		assertEquals("1", new JSONObject(shadowOf(splash).getNextStartedActivity().getStringExtra("EXTRA_POSTCARD_JSON")).getString("id"));
	}

	/** PostcardText's call: a label of at most two lines; Robolectric's paint measures a character as one unit. */
	@Test
	public void labelsFitWrapOrClipAtTheLineLimit() {
		assertEquals("[Harbor Inn ]", lines("Harbor Inn ", 10));
		assertEquals("[Harbor Inn][Boston]", lines("Harbor Inn Boston", 10));
		// room is left on the last line for the "..." PostcardText adds
		assertEquals("[one two][three] clipped", lines("one two three four five", 10));
	}

	private static String lines(String text, int width) {
		LineBreaker breaker = new LineBreaker();
		boolean clipped = breaker.breakText(text, "...", null, 2, width, new TextPaint());
		StringBuilder s = new StringBuilder();
		for (int[] line : breaker.getLines())
			s.append('[').append(text, line[0], line[1] + 1).append(']');
		return s + (clipped ? " clipped" : "");
	}
}
