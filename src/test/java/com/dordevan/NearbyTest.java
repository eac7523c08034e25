/*
 * Tests the Nearby tab and the location tracking behind it. HipsterService is built and started by
 * hand after a last known fix is set on the shadowed location manager. The place list then shows
 * the places the server returns, nearest first. The other tests drive the service directly: a
 * forced update sends a LOCATION_UPDATED broadcast, counted by updates(), only once an accurate
 * fix arrives. Destroying the service removes it from the location listeners.
 */
package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.multi.PlaceProfileActivity;
import com.dordevan.adapters.list.NearbyAdapter;
import com.dordevan.data.HPLocationData;
import com.dordevan.service.HipsterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** Nearby places and location tracking. */
public class NearbyTest extends AppTest {

	private LocationManager locationManager() {
		return (LocationManager) HPApplication.context().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Builds a fix for the provider with the given accuracy in metres, stamped with the current
	 * time.
	 */
	private static Location fix(String provider, double lat, double lng, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** HPApplication starts the service; Robolectric leaves creating it to the test, as the system would. */
	private void startService() {
		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(HipsterService.class).create().startCommand(0, 1);
	}

	@Test
	public void nearbyListsPlacesWithPostcardsNearestFirst() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		JSONObject further = backend.place(ann, "Further Cafe", 40.003, -70.0);
		JSONObject near = backend.place(ann, "Near Pier", 40.001, -70.0);
		// This place is the closest of all but has no postcards, and it is not among the two rows
		// the list expects.
		backend.place(ann, "Empty Spot", 40.0005, -70.0);
		JSONObject far = backend.place(ann, "Far Hill", 40.05, -70.0);
		for (JSONObject place : new JSONObject[] { further, near, far })
			backend.postcard(ann, place, "at " + place.getString("name"));
		logIn(ann);
		// Ann stands at 40.0, -70.0. Near Pier is 0.001 degrees of latitude north of her, about
		// 111 m, and Further Cafe is 0.003 degrees north, about 333 m.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.0, -70.0, 20));
		startService();

		FeedsActivity feeds = open(FeedsActivity.class);
		ViewGroup tabs = feeds.findViewById(R.id.navitems);
		tap(tabs.getChildAt(2));
		ViewPager pager = feeds.findViewById(R.id.pager);
		ListView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.listview);
		// Two places plus two other adapter items, and enough children laid out to read rows 1 and
		// 2.
		waitFor(() -> list.getAdapter().getCount() == 2 + 2 && list.getChildCount() > 2);
		assertEquals("Near Pier", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("Further Cafe", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
		// The distance shows as whole metres with an "m" suffix.
		assertEquals("111m", ((TextView) list.getChildAt(1).findViewById(R.id.distance)).getText().toString());

		// Position 1 is the first place, Near Pier.
		list.performItemClick(list.getChildAt(1), 1, 1);
		PlaceProfileActivity place = next(feeds, PlaceProfileActivity.class);
		assertEquals(near.getString("id"), new JSONObject(place.getIntent().getStringExtra("EXTRA_PLACE_JSON")).getString("id"));
	}

	/** A place the server sends without place_api_id still fills its row. */
	@Test
	public void placeWithoutApiIdFillsItsRow() throws Exception {
		Activity screen = open(Activity.class);
		NearbyAdapter nearby = new NearbyAdapter(screen);
		// There is no place_api_id key at all, so the row is built from id, name, distance and
		// postcard count alone.
		nearby.setDataSource(new JSONArray().put(new JSONObject().put("id", "1").put("name", "Near Pier").put("distance", 111).put("postcards_count", 0)));
		View row = nearby.getView(0, null, new FrameLayout(screen));
		assertEquals("Near Pier", text(row, R.id.title));
		assertEquals("111m", text(row, R.id.distance));
	}

	private int updates() {
		int n = 0;
		// Counts each LOCATION_UPDATED broadcast sent so far and ignores other actions.
		for (Intent sent : shadowOf(HPApplication.context()).getBroadcastIntents())
			n += "LOCATION_UPDATED".equals(sent.getAction()) ? 1 : 0;
		return n;
	}

	@Test
	public void forcedUpdateWaitsForAnAccurateNewFix() throws Exception {
		ShadowLocationManager location = shadowOf(locationManager());
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.0, -70.0, 20));
		startService();

		HPApplication.context().sendBroadcast(new Intent("LOCATION_UPDATE_FORCE"));
		// Running the main looper delivers the broadcast to the service. No new fix has come, so
		// nothing is announced.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, updates());
		// a coarse network fix is kept but not announced
		location.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41.0, -71.0, 500));
		shadowOf(Looper.getMainLooper()).idle();
		// The stored latitude already follows the 500 m fix.
		assertEquals(41.0, HPLocationData.lat, 0);
		assertEquals(0, updates());
		location.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.5, -71.25, 30));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(41.5, HPLocationData.lat, 0);
		assertEquals(-71.25, HPLocationData.lon, 0);
		assertEquals(30, HPLocationData.accuracy, 0);
		// The 30 m GPS fix updates latitude, longitude and accuracy and is announced exactly once.
		assertEquals(1, updates());
	}

	/** A status change without extras, then the service's end stops the updates. */
	@Test
	public void destroyedServiceStopsListeningForFixes() throws Exception {
		ShadowLocationManager location = shadowOf(locationManager());
		ServiceController<HipsterService> service = Robolectric.buildService(HipsterService.class).create().startCommand(0, 1);
		HPApplication.context().sendBroadcast(new Intent("LOCATION_UPDATE_FORCE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(location.getLocationUpdateListeners().contains(service.get()));
		// Null extras must not throw.
		service.get().onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		service.destroy();
		assertFalse(location.getLocationUpdateListeners().contains(service.get()));
	}
}
