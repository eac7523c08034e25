/*
 * Covers the path from the send screen to the server: CreateSendActivity writes a finished
 * postcard as a JSON file into HipsterService's pending folder, and HipsterService uploads those
 * files and removes each once it is sent. The first test sets the statics the create screens leave
 * behind and tags friends and picks networks on the send screen. It then checks the no-location
 * refusal and the queued file, starts the service, and checks the backend, the feed, the friends'
 * alerts, the stored image and the notification. The other tests queue postcards through queue and
 * check a retry, a repeated uuid, and a file added during an upload; noFix resets the static
 * location after each test.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.activity.create.CreateActivity;
import com.dordevan.activity.create.CreateSendActivity;
import com.dordevan.activity.create.CreateTagActivity;
import com.dordevan.activity.create.opengl.CreateRenderer;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.adapters.list.CreateTagListAdapter;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPLocationData;
import com.dordevan.data.HPPostcardData;
import com.dordevan.service.HipsterService;
import com.dordevan.utils.image.HPImageUtils;
import com.dordevan.utils.io.HPIOUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Queueing a finished postcard, and its upload in the background. */
public class UploadTest extends AppTest {

	/**
	 * Each queued postcard is one file here, and the tests count the files to see what is still
	 * waiting to be sent.
	 */
	private final File pending = new File(HipsterService.getPendingJSONFolder());

	/** A tap on an item of a horizontal strip, as a finger gives it. */
	private void tapItem(HorizontalListView strip, int position) {
		// Presses 5 pixels right of the item's left edge and 5 down from the strip's top.
		press(strip, strip.getChildAt(position).getLeft() + 5, 5);
	}

	@Test
	public void sentPostcardIsQueuedThenUploaded() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee"), bob = backend.user("Bob", "Ray"), cat = backend.user("Cat", "Fox"),
				dan = backend.user("Dan", "Wu");
		backend.follow(ann, bob);
		backend.follow(ann, cat);
		backend.follow(ann, dan);
		backend.postcard(bob, null, "older");
		JSONObject cafe = backend.place(ann, "Blue Door Cafe", 45.52, -122.68);
		backend.connect(ann, "fb");
		backend.connect(ann, "twitter");
		logIn(ann);
		FeedsActivity feeds = open(FeedsActivity.class);
		ListView feed = ((FragmentPagerAdapter) ((ViewPager) feeds.findViewById(R.id.pager)).getAdapter()).getItem(0).getView()
				.findViewById(R.id.listview);
		// Waits for Twitter sharing to be on and for Bob's older postcard to show in the feed (1 +
		// 2) before the send screen is used.
		waitFor(() -> SocialConnect.isSharing(SocialConnect.kTwitter) && feed.getAdapter().getCount() == 3);

		// what the create screens leave behind: a place, a theme, the postcard image
		CreateActivity.fixedLat = CreateActivity.fixedLon = null;
		CreateActivity.setPlaceDetails(cafe);
		CreateRenderer.theme = "harbor";
		HPImageUtils.storeScratchImage(Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888), "postcard");
		CreateSendActivity send = open(CreateSendActivity.class,
				new Intent(HPApplication.context(), CreateSendActivity.class).putExtra("EXTRA_THEME", "harbor"));

		ListView rows = send.findViewById(R.id.listview);
		((EditText) rows.getChildAt(0).findViewById(R.id.message)).setText("Coffee with friends");
		// the share strip: Friends, then the networks (Facebook, Twitter, Tumblr, ...)
		HorizontalListView share = rows.getChildAt(1).findViewById(R.id.listview);
		// the server answers with an error: the friends list ends its spinner
		serverErrors(true);
		// A tag screen opened on its own while errors are on must still hide its spinner; errors
		// are off again before the real one is opened from the strip.
		CreateTagActivity failed = open(CreateTagActivity.class);
		waitFor(() -> failed.findViewById(R.id.loading).getVisibility() == View.GONE);
		serverErrors(false);
		tapItem(share, 0);
		CreateTagActivity tag = next(send, CreateTagActivity.class);
		ListView people = tag.findViewById(R.id.listview);
		waitFor(() -> people.getChildCount() == 4);
		// Tags the first and third friends, which the queued friends field later shows to be Bob
		// and Dan.
		tap(people.getChildAt(0).findViewById(R.id.tag));
		tap(people.getChildAt(2).findViewById(R.id.tag));
		tag.onBackPressed();
		tapItem(share, 1); // Facebook sharing off
		tapItem(share, 3); // Tumblr is not connected: its connect page
		// With Facebook turned off and Tumblr not connected, Twitter is the only network left, as
		// the queued social field confirms.
		assertTrue(shadowOf(send).getNextStartedActivity().getStringExtra("EXTRA_URL").contains("people/auth/tumblr?"));

		// no position fix yet: refused
		HPLocationData.lat = HPLocationData.lon = 0;
		// The refusal leaves the pending folder empty; the position is then set to the cafe's
		// coordinates and the send is retried.
		tap(send.findViewById(R.id.send_btn));
		assertEquals("No location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, pending.listFiles().length);
		HPLocationData.lat = 45.52;
		HPLocationData.lon = -122.68;
		tap(send.findViewById(R.id.send_btn));
		Intent home = shadowOf(send).getNextStartedActivity();
		assertEquals(FeedsActivity.class.getName(), home.getComponent().getClassName());
		// The send returns to the feed with FLAG_ACTIVITY_CLEAR_TOP, which drops the create
		// screens stacked above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		File[] files = pending.listFiles();
		assertEquals(1, files.length);
		JSONObject queued = new JSONObject(HPIOUtils.loadTextFile(files[0]));
		assertEquals("Coffee with friends", queued.getString("note"));
		assertEquals(bob.getString("id") + "," + dan.getString("id"), queued.getString("friends"));
		// The queued id is the place's id, which the backend later stores as the postcard's
		// place_id.
		assertEquals(cafe.getString("id"), queued.getString("id"));
		assertEquals("harbor", queued.getString("theme"));
		assertEquals("twitter", queued.getString("social"));

		// The service, as started by the application, uploads it
		Robolectric.buildService(HipsterService.class).create();
		// The feed grows from 3 to 4 when the upload lands; being newest, the new postcard comes
		// first, at position 1.
		waitFor(() -> pending.listFiles().length == 0 && feed.getAdapter().getCount() == 4);
		JSONObject card = backend.array("people/" + ann.getString("id") + "/postcards").getJSONObject(0);
		assertEquals("Coffee with friends", card.getString("note"));
		assertEquals(cafe.getString("id"), card.getString("place_id"));
		assertEquals(card.getString("id"), ((JSONObject) feed.getAdapter().getItem(1)).getString("id"));
		for (JSONObject friend : new JSONObject[] { bob, dan }) {
			// Bob and Dan were tagged, so each has a new_tag alert for this postcard first in
			// their alerts; Cat was not tagged.
			JSONObject alert = backend.array("alerts?auth_token=" + friend.getString("auth_token")).getJSONObject(0);
			assertEquals("new_tag", alert.getString("kind"));
			assertEquals(card.getString("id"), alert.getJSONObject("postcard").getString("id"));
		}
		try (InputStream image = new URL(card.getString("image_full")).openStream()) {
			// The full image is fetched from the address the backend returns, and its first two
			// bytes are checked.
			assertEquals(0xFF, image.read());
			assertEquals(0xD8, image.read());
		}
		NotificationManager notes = (NotificationManager) HPApplication.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The upload's notification is posted with id 0.
		assertEquals("Postcard uploaded!", shadowOf(notes).getNotification(0).tickerText);
	}

	@Test
	public void failedUploadIsRetried() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		queue("second try");

		// the server refuses the first attempt
		HPApplication.context().getPreferences().edit().putString("auth_token", "expired").commit();
		Robolectric.buildService(HipsterService.class).create();
		waitFor(() -> String.valueOf(GoogleAnalyticsTracker.getInstance().lastEvent).startsWith("Upload/Error"));
		assertEquals(1, pending.listFiles().length);
		assertEquals(0, backend.array("people/" + ann.getString("id") + "/postcards").length());

		// Logging in again restores a valid token, and the service already running retries without
		// being created again.
		logIn(ann);
		waitFor(() -> pending.listFiles().length == 0);
		assertEquals("second try", backend.array("people/" + ann.getString("id") + "/postcards").getJSONObject(0).getString("note"));

		// the same postcard queued again (its answer lost) counts as sent and is not posted twice
		queue("second try");
		// queue always uses uuid u-1, so this is the postcard already sent; its file leaves the
		// queue, and the backend still has a single postcard.
		Robolectric.buildService(HipsterService.class).create();
		waitFor(() -> pending.listFiles().length == 0);
		assertEquals(1, backend.array("people/" + ann.getString("id") + "/postcards").length());
	}

	/** A postcard queued while another is uploading is kept and sent too. */
	@Test
	public void postcardQueuedDuringAnUploadIsSentToo() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		queue("first");
		File first = pending.listFiles()[0];
		String sent = "people/" + ann.getString("id") + "/postcards";
		// The service starts on the queued file at once; the loop below waits up to 750 times 20
		// ms, about 15 seconds, for it to reach the backend.
		HipsterService service = Robolectric.buildService(HipsterService.class).create().get();
		// the upload reaches the server; its answer waits on the main looper
		for (int i = 0; i < 750 && backend.array(sent).length() == 0; i++)
			Thread.sleep(20);
		// a second postcard lands, and the folder's rescan lists it first
		File second = new File(pending, "1");
		// The copy gets its own note and uuid u-2, so it is not taken for the postcard already
		// sent.
		HPIOUtils.writeTextFile(second.getPath(),
				new JSONObject(HPIOUtils.loadTextFile(first)).put("note", "second").put("uuid", "u-2").toString());
		// The service's in-memory list of pending files is reached by reflection, and the new file
		// is put at its head while the list's monitor is held.
		Field files = HipsterService.class.getDeclaredField("_uploadPendingFiles");
		files.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<File> queue = (List<File>) files.get(service);
		synchronized (queue) {
			queue.add(0, second);
		}
		waitFor(() -> pending.listFiles().length == 0);
		assertEquals(2, backend.array(sent).length());
	}

	/** A friend without a picture still shows a name and can be tagged. */
	@Test
	public void friendWithoutPictureCanBeTagged() throws Exception {
		// taggedFriends is static and outlives a test, so it is emptied first for the exact "[7]"
		// check.
		CreateSendActivity.taggedFriends.clear();
		Activity screen = open(Activity.class);
		CreateTagListAdapter friends = new CreateTagListAdapter(screen);
		friends.setDataSource(new JSONArray().put(new JSONObject().put("id", "7").put("name", "Bob Ray")));
		View row = friends.getView(0, null, new FrameLayout(screen));
		assertEquals("Bob Ray", text(row, R.id.username));
		tap(row.findViewById(R.id.tag));
		assertEquals("[7]", CreateSendActivity.taggedFriends.toString());
	}

	/** A postcard queued as the send screen queues it. */
	private static void queue(String note) {
		// Sets the fields the send screen fills, with the same image size, theme and coordinates
		// as the first test; uuid is u-1 on every call.
		HPPostcardData postcard = new HPPostcardData();
		postcard.image = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
		postcard.theme = "harbor";
		postcard.lat = "45.52";
		postcard.lng = "-122.68";
		postcard.note = note;
		postcard.uuid = "u-1";
		HPAPI.queuePostcard(postcard);
	}

	@After
	public void noFix() {
		// HPLocationData's position is static, so setting it back to 0 leaves later tests without
		// a fix.
		HPLocationData.lat = HPLocationData.lon = 0;
	}
}
