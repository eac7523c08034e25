/*
 * Runs as a sticky background service with two jobs. For location, "LOCATION_UPDATE" and
 * "LOCATION_UPDATE_FORCE" broadcasts call update, which either reuses a fix under five minutes old
 * (unless forced) or listens to the GPS and network providers until one is accurate enough,
 * copying fixes into HPLocationData and broadcasting "LOCATION_UPDATED". For uploads, files in the
 * "pending" folder are listed into _uploadPendingFiles, and a single low-priority worker thread
 * sends the head of that list through HPAPI.submitPostcard. The list is the lock and wait/notify
 * monitor shared by the worker, the rescan and the response handler, while _uploadInProgress keeps
 * one upload in flight; every finish or retry clears the flag and rescans to wake the worker.
 */
package com.dordevan.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.text.format.Time;

import com.dordevan.HPApplication;
import com.dordevan.api.HPAPI;
import com.dordevan.api.HPAPIClient;
import com.dordevan.data.HPLocationData;
import com.dordevan.utils.Debug;
import com.dordevan.utils.analytics.HPAnalytics;
import com.dordevan.utils.log.HPLog;
import com.dordevan.utils.ui.HPNotificationUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HipsterService extends Service implements LocationListener {
	// ///////////////////////////
	// Local Variables

	// Location
	public Location _locationCurrent = null;
	public Location _locationLast = null;
	private LocationManager _locationManager = null;
	private IntentFilter _locationUpdateFilter = null;
	private IntentFilter _locationUpdateForceFilter = null;

	// Pending Uploads
	private boolean _uploadInProgress = false;
	/**
	 * Counts quick 5-second retries; after four of them, failures move to the slower retry.
	 */
	private int _uploadSoftRetry = 0;
	/**
	 * Counts slow retries and sets their delay in 30-second steps; nothing in this class resets
	 * it.
	 */
	private int _uploadHardRetry = 0;

	private List<File> _uploadPendingFiles = null;
	// The file whose upload is in flight; a rescan may reorder the list meanwhile.
	private File _uploadFile = null;
	/**
	 * Watches the pending folder; each finished write schedules a rescan 3 seconds later on a new
	 * Timer.
	 */
	private FileObserver _uploadFileObserver = new FileObserver(
			this.getPendingJSONFolder()) {
		@Override
		public void onEvent(int event, String path) {
			// Only respond once a file has been written and closed
			if (event == FileObserver.CLOSE_WRITE) {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						HipsterService.this.checkForPendingUploads();
					}
				}, 3000);
			}
		}
	};
	/**
	 * Under the list lock: when files wait and no upload is running, it marks one in flight and
	 * submits the head file; otherwise it waits for notifyAll. A false return from submitPostcard
	 * deletes and drops that file, and the loop picks the next one at once. An interrupt during
	 * the wait ends the loop; otherwise the interrupt flag is checked and cleared on each pass.
	 */
	private Thread _uploadThread = new Thread(new Runnable() {
		@Override
		public void run() {
			do {
				synchronized (_uploadPendingFiles) {
					if (_uploadPendingFiles.size() != 0
							&& _uploadInProgress == false) {
						// Set before submitting so a rescan that wakes this thread mid-upload does
						// not start a second upload.
						_uploadInProgress = true;

						Debug.logHeap("Before PC Submit");

						_uploadFile = _uploadPendingFiles.get(0);
						boolean valid = HPAPI.submitPostcard(
								HipsterService.this,
								_uploadFile, onPostcardUpload);

						Debug.logHeap("After PC Submit");

						if (valid == false) {
							_uploadPendingFiles.get(0).delete();
							_uploadPendingFiles.remove(0);

							_uploadInProgress = false;

							HPLog.error("Postcard is invalid!!!");
						}
					} else {
						try {
							_uploadPendingFiles.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			} while (Thread.interrupted() == false);
		}
	});

	private NotificationManager _notificationManager = null;

	// Handlers
	private BroadcastReceiver _broadcastReceiver = null;

	// //////////////////////////
	// Setup Components

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Notifications
		_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Setup Broadcast Receiver
		_broadcastReceiver = new BroadcastReceiver();
		_locationUpdateFilter = new IntentFilter("LOCATION_UPDATE");
		_locationUpdateForceFilter = new IntentFilter(
				"LOCATION_UPDATE_FORCE");

		// First location update
		_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		_locationCurrent = _locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Falls back to the network provider's last fix when GPS has none; both may be null, which
		// update handles.
		if (_locationCurrent == null)
			_locationCurrent = _locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		_locationLast = null;

		// Check for pending uploads
		_uploadPendingFiles = new ArrayList<File>();
		_uploadThread.setPriority(Thread.MIN_PRIORITY);
		this.checkForPendingUploads();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start to monitor pending dir for changes
		_uploadFileObserver.startWatching();

		// Register receiver, so location updates can come in
		this.registerReceiver(_broadcastReceiver, _locationUpdateFilter);
		this.registerReceiver(_broadcastReceiver, _locationUpdateForceFilter);

		// Asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stop monitoring
		_uploadFileObserver.stopWatching();

		// Unregister, stop the location updates and end the upload thread
		this.unregisterReceiver(_broadcastReceiver);
		_locationManager.removeUpdates(this);
		// The interrupt ends the worker's wait and its loop.
		_uploadThread.interrupt();

		// Continue
		super.onDestroy();
	}

	// ///////////////////////////
	// Helpers

	public void update(boolean ignoreCached) {
		// Check for possible cached last location
		long lastLocLastUpdated = 0;
		// With no current fix, the newer of the two last-known fixes by getTime is used; a tie,
		// including both missing at time 0, picks GPS, which may be null. Example: a network fix
		// at 9,000 ms and no GPS fix gives 9,000 > 0, so the network fix is used.
		if (_locationCurrent == null) {
			Location network = _locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location gps = _locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// Check if last location updated
			long networkTime = 0;
			long gpsTime = 0;
			if (network != null)
				networkTime = network.getTime();
			if (gps != null)
				gpsTime = gps.getTime();

			lastLocLastUpdated = (networkTime > gpsTime ? networkTime : gpsTime);
			_locationCurrent = (networkTime > gpsTime ? network : gps);
		} else {
			_locationLast = _locationCurrent;
			lastLocLastUpdated = _locationLast.getTime();
		}

		// Make sure its still fresh
		if (_locationCurrent != null) {
			HPLocationData.lat = _locationCurrent.getLatitude();
			HPLocationData.lon = _locationCurrent.getLongitude();
			HPLocationData.accuracy = _locationCurrent.getAccuracy();

			HPLog.log(String.format("Location - Using cached - %s,%s",
					HPLocationData.lat, HPLocationData.lon));

			Time now = new Time();
			now.setToNow();

			// Age in seconds: a fix taken 400,000 ms ago gives 400, which is not under 300, so new
			// updates are requested even when the cache is not ignored.
			long diffSeconds = (now.toMillis(false) - lastLocLastUpdated) / 1000;

			// Did we ignore cache?
			if (ignoreCached == false && diffSeconds < 5 * 60)
				this.sendBroadcast(new Intent("LOCATION_UPDATED"));
			else
				requestLocationUpdate();
		} else
			requestLocationUpdate();
	}

	private void requestLocationUpdate() {
		HPLog.log("Location - Update requested");

		// Removing first keeps repeated requests from registering this listener twice; when
		// neither provider is enabled nothing is registered and no LOCATION_UPDATED follows.
		_locationManager.removeUpdates(this);

		if (_locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
			_locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this);
		if (_locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
			_locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix is published, even a coarse one, so the lookups use the latest point.
		_locationCurrent = location;

		if (_locationCurrent != null) {
			// Save for global usage
			HPLocationData.lat = location.getLatitude();
			HPLocationData.lon = location.getLongitude();
			HPLocationData.accuracy = location.getAccuracy();

			// Should we stop listening?
			if ((location.getProvider().equalsIgnoreCase(
					LocationManager.NETWORK_PROVIDER) == true && location
					.getAccuracy() < 150)
					|| (location.getProvider().equalsIgnoreCase(
							LocationManager.GPS_PROVIDER) == true && location
							.getAccuracy() <= 75)) {
				// Reached for a network fix under 150 m or a GPS fix of 75 m or better; a GPS fix
				// of 80 m keeps listening, while one of 70 m removes this listener from both
				// providers.
				_locationManager.removeUpdates(this);

				// Broadcast good location grab
				this.sendBroadcast(new Intent("LOCATION_UPDATED"));
			}

			HPLog.log("Location - Changed - " + location.toString());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		HPLog.log("Location - Provider Disable - " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		HPLog.log("Location - Provider Enabled - " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		HPLog.log(String.format("Location - Status - %s,%d,%s", provider,
				status, extras));
	}

	// ////////////////////
	// Pending Upload Helpers

	private JsonHttpResponseHandler onPostcardUpload = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();

			_uploadInProgress = true;
			// Every upload message uses notification id 0, so each one replaces the previous one.
			_notificationManager
					.notify(0, HPNotificationUtils.getNotification("Hipster",
							"Uploading postcard..."));

			HPAnalytics.event("Upload", "Started", "");
		}

		@Override
		public void onFailure(Throwable e) {
			super.onFailure(e);

			HPAnalytics.event("Upload", "Error - " + e.toString(),
					e.getMessage());

			// Failures one to four each retry after 5 seconds; the fifth takes the slow path.
			if (_uploadSoftRetry < 4) {
				_uploadSoftRetry++;

				// Setup the retry strategy
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancels the client's requests for this service before clearing the flag
						// and rescanning; the head of the rebuilt list may be a different file
						// from the one that failed.
						HPAPIClient.cancelAll(HipsterService.this);
						_uploadInProgress = false;

						HipsterService.this.checkForPendingUploads();
					}
				}, 5000);
			} else {
				_uploadHardRetry++;

				_notificationManager.notify(0, HPNotificationUtils
						.getNotification("Hipster",
								"Postcard failed to upload. We'll retry later."));

				// The delay grows with the slow-retry count: 30, 60, then 90 seconds. From the
				// third on, the quick counter is reset, so the next four failures retry quickly
				// again before a slow retry of 120 seconds.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						HPAPIClient.cancelAll(HipsterService.this);

						if (_uploadHardRetry >= 3)
							_uploadSoftRetry = 0;

						_uploadInProgress = false;

						HipsterService.this.checkForPendingUploads();
					}
				}, _uploadHardRetry * 30000); // 30 second multiplier
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			JSONObject errObj = null;
			JSONArray errUUID = null;

			try {
				errObj = response.getJSONObject("errors");
				errUUID = errObj.getJSONArray("uuid");
			} catch (JSONException e) {
			}

			// Counts as success when the response has no "errors" object, or has one whose "uuid"
			// array is non-empty; an errors object with a missing or empty "uuid" goes to
			// onFailure with its JSON as the message.
			if ((errUUID != null && errUUID.length() != 0) || errObj == null) {
				// Remove the original json file
				HPAnalytics.event("Upload", "Success", "");
				synchronized (_uploadPendingFiles) {
					// Only the file that was sent is deleted. The list is rebuilt from the folder by
					// the rescan below.
					_uploadFile.delete();
				}
				_uploadSoftRetry = 0;
				_notificationManager.notify(0, HPNotificationUtils
						.getNotification("Hipster", "Postcard uploaded!"));

				// Cleared before the rescan so the worker it wakes can start the next file.
				_uploadInProgress = false;

				// Let people know
				HipsterService.this
						.sendBroadcast(new Intent("POSTCARD_SENT"));

				// Check for more pending uploads
				HipsterService.this.checkForPendingUploads();

				// ////////////////
				// Load new feed in background
				HPAPI.loadFeedNew();
			} else
				this.onFailure(new Throwable(errObj.toString()));
		}
	};

	/**
	 * Rebuilds the list from the folder listing in reversed order and wakes the worker; the list
	 * is left unchanged when the folder is absent.
	 */
	private void checkForPendingUploads() {
		File pending = new File(this.getPendingJSONFolder());
		if (pending.exists() == true) {
			// Get all the current pendering json files
			File[] files = pending.listFiles();
			Set<File> pendingFiles = new LinkedHashSet<File>(Arrays.asList(files));

			// Setup the upload
			synchronized (_uploadPendingFiles) {
				_uploadPendingFiles.clear();
				_uploadPendingFiles.addAll(pendingFiles);
				pendingFiles.clear();

				// Reverse, so most recent is on top
				Collections.reverse(_uploadPendingFiles);
				_uploadPendingFiles.notifyAll();
			}
		}

		// A Thread can be started only once, so only a NEW thread is started; once it has ended it
		// is not restarted.
		if (_uploadThread.getState() == Thread.State.NEW)
			_uploadThread.start();
	}

	/**
	 * Names the file after the current time in whole seconds, so 5,432 ms gives ".../pending/5";
	 * two calls in the same second get the same path and file.
	 */
	public static String getPendingJSONPath() {
		String name = String.format("%s/%d", getPendingJSONFolder(),
				System.currentTimeMillis() / 1000);

		// Make sure the file exists
		File jsonFile = new File(name);
		if (jsonFile.exists() == false)
			try {
				jsonFile.createNewFile();
			} catch (IOException e) {
			}

		// Return the path
		return name;
	}

	public static String getPendingJSONFolder() {
		// Lives in the app's internal files directory and is created on first use.
		File f = new File(HPApplication.context().getFilesDir(), "pending");
		if (f.exists() == false)
			f.mkdir();

		return f.getPath();
	}

	// ///////////////////////////
	// Inner Classes

	private class BroadcastReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The plain request calls update(false) and the forced one update(true), which skips
			// the five-minute cache.
			String action = intent.getAction();

			if (action.equals("LOCATION_UPDATE") == true)
				HipsterService.this.update(false);
			else if (action.equals("LOCATION_UPDATE_FORCE") == true)
				HipsterService.this.update(true);
		}
	}
}
