package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.widget.AdapterView;

import com.dordevan.activity.feeds.FeedsActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The More screens' tests start on the feeds screen: its More tab, then a cell of that grid. */
public abstract class MoreScreens extends AppTest {

	protected ActivityController<FeedsActivity> feeds;

	protected <T extends Activity> T fromMore(int item, Class<T> screen) {
		// a finger on the screen: lists show their top row, not a selection
		new Instrumentation().setInTouchMode(true);
		feeds = Robolectric.buildActivity(FeedsActivity.class).setup();
		return AccountTest.more(this, feeds.get(), item, screen);
	}

	protected void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Opens the screen `from` started last, checking that it was handed the item with that id. */
	protected <T extends Activity> T opens(Activity from, Class<T> screen, JSONObject item) throws Exception {
		Bundle extras = shadowOf(from).peekNextStartedActivity().getExtras();
		String json = extras.getString("EXTRA_POSTCARD_JSON", extras.getString("EXTRA_PLACE_JSON"));
		assertEquals(item.getString("id"), json != null ? new JSONObject(json).getString("id") : extras.getString("EXTRA_ID"));
		return next(from, screen);
	}

	/** The user's own record on the server (unread alerts, friends' ids), for waitFor. */
	protected JSONObject me(JSONObject user) {
		try {
			return backend.object("me?auth_token=" + user.getString("auth_token"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
