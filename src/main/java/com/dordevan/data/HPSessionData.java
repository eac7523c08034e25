/*
 * Keeps the app's in-memory session as one lazily created instance: the feed arrays, the user's
 * data object with its friend, like and comment id arrays, a postcard bitmap and the contacts'
 * emails. Each setter replaces the stored value and then broadcasts a "CHANGED_..." intent through
 * the application context, so listeners that call the matching getter see the new value. The add
 * and remove helpers read an id array, build a new one with HPJSONUtils and store it back through
 * the setter. destroy resets the user-specific state.
 */
package com.dordevan.data;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dordevan.HPApplication;
import com.dordevan.base.HPDestroyable;
import com.dordevan.utils.contacts.HPContactsUtils;
import com.dordevan.utils.json.HPJSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HPSessionData implements HPDestroyable {
	// //////////////////////
	// Variables

	// Globals
	private static HPSessionData instance = null;
	/**
	 * Runs once, started by the constructor, and writes contactsEmails from its own thread, which
	 * is why that field is volatile; a Thread cannot be started twice, so destroy does not restart
	 * it.
	 */
	private Thread contactsLoader = new Thread(new Runnable() {
		@Override
		public void run() {
			contactsEmails = HPContactsUtils.getContactEmails();
		}
	});

	// Settings
	public boolean restrictedMode = false;

	// Feeds
	public JSONArray newest, popular, nearby, feed, places, locations, alerts;
	/**
	 * Reset to false by destroy; nothing in this class sets them to true.
	 */
	public boolean loadedAllNewest = false, loadedAllPopular = false,
			loadedAllFeed = false;

	// User Data
	public JSONObject myData = new JSONObject();

	// Postcard
	public Bitmap postcardImage = null;

	// Contact Emails
	public volatile String contactsEmails = "";

	// //////////////////////
	// Init / Clean Up

	public static HPSessionData instance() {
		if (HPSessionData.instance == null)
			HPSessionData.instance = new HPSessionData();

		return HPSessionData.instance;
	}

	private HPSessionData() {
		// All feeds start out sharing one empty array
		JSONArray empty = new JSONArray();
		// The setters replace the reference instead of adding to the array, so setting one feed
		// leaves the others on the empty array.
		this.newest = this.popular = this.nearby = this.feed = this.places = this.locations = this.alerts = empty;

		// Start loading the contacts
		contactsLoader.setPriority(Thread.MIN_PRIORITY);
		contactsLoader.start();
	}

	@Override
	public void destroy() {
		// Clears restricted mode, the feeds, the loaded-all flags, the user data and the postcard
		// without sending any change broadcasts; contactsEmails keeps its value.
		this.restrictedMode = false;

		JSONArray empty = new JSONArray();
		this.newest = this.nearby = this.feed = this.places = this.locations = this.alerts = empty;
		this.loadedAllNewest = this.loadedAllPopular = this.loadedAllFeed = false;
		this.myData = new JSONObject();
		this.destroyPostcard();
	}

	public void destroyPostcard() {
		// Returns early when no bitmap is held or it is already recycled; otherwise the reference
		// is dropped and a garbage collection is requested so the pixel memory can be reclaimed.
		if (this.postcardImage == null || this.postcardImage.isRecycled())
			return;

		this.postcardImage = null;
		System.gc();
	}

	// //////////////////////
	// Data Retrievers / Setters

	public JSONArray getAlerts() {
		return this.alerts;
	}

	public void setAlerts(JSONArray newAlerts) {
		this.alerts = newAlerts;

		// The broadcast follows the assignment so a receiver that calls getAlerts gets the new
		// array.
		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_ALERTS"));
	}

	public JSONArray getLocations() {
		return this.locations;
	}

	public void setLocations(JSONArray newLocations) {
		this.locations = newLocations;

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_LOCATIONS"));
	}

	public JSONArray getPlaces() {
		return this.places;
	}

	public void setPlaces(JSONArray newPlaces) {
		this.places = newPlaces;

		HPApplication.context()
				.sendBroadcast(new Intent("CHANGED_PLACES"));
	}

	public JSONArray getFeed() {
		return this.feed;
	}

	public void setFeed(JSONArray newFeed) {
		this.feed = newFeed;

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_FEED"));
	}

	public JSONArray getNearby() {
		return this.nearby;
	}

	public void setNearby(JSONArray newNearby) {
		this.nearby = newNearby;

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_NEARBY"));
	}

	public JSONArray getPopular() {
		return this.popular;
	}

	public void setPopular(JSONArray newPopular) {
		this.popular = newPopular;

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_POPULAR"));
	}

	public JSONArray getNewest() {
		return this.newest;
	}

	public void setNewest(JSONArray newNewest) {
		this.newest = newNewest;

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_NEWEST"));
	}

	public JSONArray getMyFriendsIds() {
		return HPJSONUtils.safeGetJSONArray(this.myData, "friends_ids");
	}

	public void setMyFriendsIds(JSONArray newFriendsIds) {
		this.myData = HPJSONUtils.safeAddToObject(this.myData, newFriendsIds,
				"friends_ids");

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_MYFRIENDS"));
	}

	public void addFriendId(String fid) {
		// Read, append, write back: the setter stores the result in myData and broadcasts
		// CHANGED_MYFRIENDS, so adding one id notifies listeners just as a full replace does.
		this.setMyFriendsIds(HPJSONUtils.safeAddToArray(this.getMyFriendsIds(),
				fid));
	}

	public void removeFriendId(String fid) {
		this.setMyFriendsIds(HPJSONUtils.nullObject(this.getMyFriendsIds(), fid));
	}

	public JSONArray getMyLikesIds() {
		return HPJSONUtils.safeGetJSONArray(this.myData, "likes_ids");
	}

	public void setMyLikesIds(JSONArray newLikesIds) {
		this.myData = HPJSONUtils.safeAddToObject(this.myData, newLikesIds,
				"likes_ids");

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_MYLIKESIDS"));
	}

	public void addLikeId(String lid) {
		this.setMyLikesIds(HPJSONUtils.safeAddToArray(this.getMyLikesIds(), lid));
	}

	public void removeLikeId(String lid) {
		this.setMyLikesIds(HPJSONUtils.nullObject(this.getMyLikesIds(), lid));
	}

	public JSONArray getMyCommentsIds() {
		return HPJSONUtils.safeGetJSONArray(this.myData, "comments_ids");
	}

	public void setMyCommentsIds(JSONArray newCommentsIds) {
		this.myData = HPJSONUtils.safeAddToObject(this.myData, newCommentsIds,
				"comments_ids");

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_MYCOMMENTSIDS"));
	}

	public void addCommentId(String cid) {
		this.setMyCommentsIds(HPJSONUtils.safeAddToArray(this
				.getMyCommentsIds(), cid));
	}

	public JSONObject getMyData() {
		return this.myData;
	}

	/**
	 * Replaces the whole object, so the friend, like and comment id arrays now come from newInfo;
	 * only CHANGED_MYDATA is sent, not the per-array intents.
	 */
	public void setMyInfo(JSONObject newInfo) {
		this.myData = newInfo;

		HPApplication.context().sendBroadcast(
				new Intent("CHANGED_MYDATA"));
	}
}
