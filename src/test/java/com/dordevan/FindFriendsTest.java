/*
 * Tests Find Friends with a fake address book. A ContentProvider registered under the contacts
 * authority returns one contact and that contact's emails. The session gathers the emails after
 * sign-in. The screen is then opened from cell 3 of the More grid. Its filter row narrows the
 * people list, a Follow tap is checked against the server's friends_ids, and tapping a network
 * that is not connected opens its sign-in page in SocialConnectActivity.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.dordevan.activity.connect.SocialConnectActivity;
import com.dordevan.activity.more.find.FindFriendsActivity;
import com.dordevan.data.HPSessionData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** People found by a contact's email and by suggestion, a follow, and networks that connect first. */
public class FindFriendsTest extends MoreScreens {

	/** The address book: one contact, Carl, with a phone number and two emails, one at a hyphenated domain. */
	public static class Contacts extends ContentProvider {
		/**
		 * Any path starting with /data/emails is an email lookup. Every other URI gets the contact
		 * list.
		 */
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/data/emails")) {
				MatrixCursor emails = new MatrixCursor(new String[] { Email.DATA });
				// Emails come back only for contact id 7, the id the contact list hands out. Any
				// other id gets an empty cursor.
				if (args[0].equals("7")) {
					emails.addRow(new Object[] { "carl.moss@example.com" });
					emails.addRow(new Object[] { "carl.moss@mail-box.org" });
				}
				return emails;
			}
			// The cursor takes the caller's own column names. The fixed row assumes three columns,
			// in the order id, name, phone flag. MatrixCursor.addRow throws if the caller asks for
			// a different number of columns.
			MatrixCursor contacts = new MatrixCursor(columns);
			contacts.addRow(new Object[] { 7, "Carl", 1 });
			return contacts;
		}

		/**
		 * Only queries are served; the other operations change nothing and return null or 0.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void findsByContactsAndSuggestionsFollowsAndConnects() throws Exception {
		// Queries sent to the contacts authority now reach Contacts instead of the device's
		// address book.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		JSONObject ann = backend.user("Ann", "Lee"), carl = backend.user("Carl", "Moss");
		backend.user("Dora", "Finch");
		backend.connect(ann, "tumblr");
		logIn(ann);
		// Both of Carl's addresses are joined with a comma in the order the cursor returned them.
		waitFor(() -> HPSessionData.instance().contactsEmails.equals("carl.moss@example.com,carl.moss@mail-box.org"));

		FindFriendsActivity find = fromMore(3, FindFriendsActivity.class);
		ListView list = find.findViewById(R.id.listview);
		// Unfiltered, the list holds both other users, Carl and Dora.
		found(list, "2 people found.", "Carl Moss", "Dora Finch");
		// The filter strip is a horizontal list inside the first row and reuses the id listview.
		HorizontalListView filters = list.getChildAt(0).findViewById(R.id.listview);
		// Filter 1 leaves nobody; filter 0 keeps only Carl, the one user who is also in the
		// address book.
		tapRow(filters, 1);
		found(list, "0 people found.");
		tapRow(filters, 0);
		found(list, "1 person found.", "Carl Moss");

		// After filter 0, row 2 is Carl. Follow turns INVISIBLE rather than GONE, and Unfollow
		// shows in its place.
		tap(list.getChildAt(2).findViewById(R.id.follow_btn));
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.unfollow_btn).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.follow_btn).getVisibility());
		// The server records exactly one followed id, Carl's.
		waitFor(() -> me(ann).optJSONArray("friends_ids").length() == 1);
		assertEquals(carl.getString("id"), me(ann).getJSONArray("friends_ids").getString(0));

		// Tumblr is connected, Twitter and Foursquare are not
		waitFor(() -> HPApplication.context().getPreferences().getBoolean("connected_tumblr", false));
		// Work the screen posts to the main looper runs before the toggle icons are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Filter cells 3 and 4 are Twitter and Foursquare, as the auth URLs opened below show.
		// Foursquare is not connected, so its toggle shows the off icon.
		ImageView foursquare = filters.getChildAt(4).findViewById(R.id.toggle);
		assertEquals(R.drawable.connect_4sq_off, shadowOf(foursquare.getDrawable()).getCreatedFromResId());
		tapRow(filters, 3);
		// A tap on a network that is not connected opens the connect screen on that network's auth
		// path.
		assertTrue(loaded(next(find, SocialConnectActivity.class)).contains("people/auth/twitter?"));
		tapRow(filters, 4);
		assertTrue(loaded(next(find, SocialConnectActivity.class)).contains("people/auth/foursquare?"));
	}

	/**
	 * Checks the header text and the people names, in order, once the list is settled.
	 */
	private void found(ListView list, String header, String... names) {
		waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString().equals(header)
				&& list.getCount() == names.length + 3);
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) list.getChildAt(i + 2).findViewById(R.id.username)).getText().toString());
	}

	/**
	 * Robolectric's WebView shadow records the last URL loaded; that is what this returns.
	 */
	private static String loaded(SocialConnectActivity connect) {
		return shadowOf((WebView) connect.findViewById(R.id.webview)).getLastLoadedUrl();
	}
}
