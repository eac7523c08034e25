/*
 * Walks the invite screen, reached from the More tab, with one friend on the stub server's network
 * list. It posts to a network that must first be connected, invites that friend from the network's
 * list until the server stops offering them, shares through the system chooser, and checks how a
 * post and a list behave once the server is stopped. The static friend list is shared with the
 * stub server, so it is cleared in finally for later tests.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.more.invite.InviteFriendsActivity;
import com.dordevan.activity.more.invite.SocialInviteListActivity;
import com.dordevan.activity.more.invite.SocialPostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Invite friends: post on a network (connecting it first), invite one friend from its list, or any friend through another app. */
public class InviteTest extends AppTest {

	@Test
	public void postsAndInvitesAFriend() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		// Each entry reads as network, the friend's id on it, and the name shown.
		StubServer.networkFriends.add(new String[] {"fb", "fb-77", "Carl Diaz"});
		try {
			InviteFriendsActivity invite = AccountTest.more(this, open(FeedsActivity.class), 4, InviteFriendsActivity.class);
			ListView rows = invite.findViewById(R.id.listview);
			// Facebook is not connected yet: Post connects it first
			tap(rows.getChildAt(0).findViewById(R.id.post));
			SocialConnectTest.connect(this, invite);
			// With the network now connected, the second tap opens the post screen.
			tap(rows.getChildAt(0).findViewById(R.id.post));
			SocialPostActivity post = next(invite, SocialPostActivity.class);
			((EditText) post.findViewById(R.id.message)).setText("Come and see my postcards");
			tap(post.findViewById(R.id.submit));
			waitFor(post::isFinishing);
			assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());

			// Row 2 opens the network's friend list.
			rows.performItemClick(rows.getChildAt(2), 2, 2);
			SocialInviteListActivity list = next(invite, SocialInviteListActivity.class);
			ListView people = list.findViewById(R.id.listview);
			waitFor(() -> people.getChildCount() == 2);
			assertEquals("Carl Diaz", ((TextView) people.getChildAt(0).findViewById(R.id.username)).getText().toString());
			tap(people.getChildAt(0).findViewById(R.id.invite_btn));
			String toInvite = "me/friends_to_invite?network=fb&auth_token=" + ann.getString("auth_token");
			waitFor(() -> {
				try {
					// Polls the server until its list of friends to invite is empty, so the invite
					// has reached it before the list count is checked.
					return backend.array(toInvite).length() == 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals(1, people.getCount());

			// a friend on neither network: the system's share chooser, with the invitation
			rows.performItemClick(row(rows, 4), 4, 4);
			Intent chooser = shadowOf(invite).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("text/plain", share.getType());
			assertEquals(invite.getString(R.string.invite_text), share.getStringExtra(Intent.EXTRA_TEXT));

			// with the server gone a post and an invite list stop their spinners; the post stays for another try
			server.stop();
			tap(row(rows, 0).findViewById(R.id.post));
			SocialPostActivity retry = next(invite, SocialPostActivity.class);
			tap(retry.findViewById(R.id.submit));
			waitFor(() -> retry.findViewById(R.id.loading).getVisibility() == View.GONE);
			// The failure toast shows and the screen stays open, unlike the earlier successful
			// post, which finished.
			assertTrue(ShadowToast.showedToast("Post failed, try again.") && !retry.isFinishing());
			rows.performItemClick(row(rows, 2), 2, 2);
			SocialInviteListActivity failed = next(invite, SocialInviteListActivity.class);
			waitFor(() -> failed.findViewById(R.id.loading).getVisibility() == View.GONE);
		} finally {
			StubServer.networkFriends.clear();
		}
	}
}
