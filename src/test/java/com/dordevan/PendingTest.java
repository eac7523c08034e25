/*
 * Covers the pending uploads screen opened from the More tab. queue() hands HPAPI a 720×480
 * postcard, which leaves one file in the service's pending folder. The tests check that the list
 * shows each file with its image and that a row's cancel deletes that row's file even after the
 * list has scrolled or shifted. They also check that files removed from outside, even on another
 * thread, drop out of the list.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordevan.activity.more.pending.PendingUploadsActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.data.HPPostcardData;
import com.dordevan.service.HipsterService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The pending uploads screen lists the queued postcards, cancels one and follows the folder. */
public class PendingTest extends MoreScreens {

	private void queue(String note) {
		HPPostcardData postcard = new HPPostcardData();
		postcard.image = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
		postcard.lat = "45.52";
		postcard.lng = "-122.68";
		postcard.note = note;
		HPAPI.queuePostcard(postcard);
	}

	@Test
	public void listsQueuedPostcardsCancelsOneAndFollowsTheFolder() throws Exception {
		logIn(backend.user("Ann", "Lee"));
		queue("first");
		// the queue names its files by the second
		long second = System.currentTimeMillis() / 1000;
		// Two postcards queued in the same second would share a name, leaving one file where two
		// are expected.
		waitFor(() -> System.currentTimeMillis() / 1000 > second);
		queue("second");
		File pending = new File(HipsterService.getPendingJSONFolder());
		assertEquals(2, pending.listFiles().length);

		PendingUploadsActivity screen = fromMore(6, PendingUploadsActivity.class);
		ListView list = screen.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 2 + 1);
		for (int i = 0; i < 2; i++)
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.postcard)).getDrawable());

		// The list's items are the queued files themselves, so this is the File the cancel should
		// delete.
		File cancelled = (File) list.getItemAtPosition(1);
		tap(list.getChildAt(1).findViewById(R.id.cancel_btn));
		assertFalse(cancelled.exists());
		File[] left = pending.listFiles();
		assertEquals(1, left.length);
		waitFor(() -> list.getChildCount() == 1 + 1);

		// A file going away under another thread still updates the list
		Thread upload = new Thread(left[0]::delete);
		upload.start();
		upload.join();
		// With no queued files left, the first child no longer has a cancel button.
		waitFor(() -> list.getChildAt(0).findViewById(R.id.cancel_btn) == null);
	}

	/** More postcards than fit, the list scrolled down, and one cancelled. */
	@Test
	public void cancelsOneWithTheListScrolledDown() throws Exception {
		logIn(backend.user("Ann", "Lee"));
		queue("first");
		File pending = new File(HipsterService.getPendingJSONFolder());
		File queued = pending.listFiles()[0];
		for (int i = 1; i < 10; i++)
			Files.copy(queued.toPath(), new File(pending, queued.getName() + i).toPath());

		PendingUploadsActivity screen = fromMore(6, PendingUploadsActivity.class);
		ListView list = screen.findViewById(R.id.listview);
		// Reaching row 9 scrolls the list, as the next assertion checks.
		View last = row(list, 9);
		assertTrue(list.getFirstVisiblePosition() > 0);
		tap(last.findViewById(R.id.cancel_btn));
		assertEquals(9, pending.listFiles().length);
		waitFor(() -> list.getCount() == 9 + 1);
		assertNotNull(((ImageView) row(list, 8).findViewById(R.id.postcard)).getDrawable());

		// The upload in progress ends and its file goes just before a cancel on the next row
		View next = row(list, 1);
		File cancelled = (File) list.getItemAtPosition(1), kept = (File) list.getItemAtPosition(2);
		((File) list.getItemAtPosition(0)).delete();
		tap(next.findViewById(R.id.cancel_btn));
		assertFalse(cancelled.exists());
		assertTrue(kept.exists());
	}
}
