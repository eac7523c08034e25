/*
 * Reverse-geocodes the coordinates held in the static lat and lon into a postal code, address,
 * city, county, state or landmark string, and reports whether a GPS or network provider is
 * enabled. Each lookup asks the Geocoder for one result and reads one field of it; an IOException
 * leaves the initial empty string and an empty result list yields ERROR.
 */
package com.dordevan.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import com.dordevan.HPApplication;

import java.io.IOException;

public class HPLocationData {
	public static String ERROR = "";
	/**
	 * Written by the location service whenever a fix arrives; until then it is 0, so the
	 * parameterless lookups geocode the point (0, 0).
	 */
	public static double lat = 0;
	public static double lon = 0;
	public static double accuracy = 0;

	public static boolean hasLocationService() {
		LocationManager service = (LocationManager) HPApplication.context().getSystemService(Context.LOCATION_SERVICE);

		// True when either provider is switched on; it does not mean a fix has arrived.
		return (service.isProviderEnabled(LocationManager.GPS_PROVIDER) || service
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public static String getZip() {
		Geocoder geo = new Geocoder(HPApplication.context());
		String zip = "";

		try {
			// get(0) throws IndexOutOfBoundsException when the geocoder finds no match, which is
			// the case caught below.
			zip = geo.getFromLocation(lat, lon, 1).get(0).getPostalCode();
		} catch (IOException e) {
		} catch (IndexOutOfBoundsException e) {
			zip = ERROR;
		}

		return zip;
	}

	public static String getAddress() {
		Geocoder geo = new Geocoder(HPApplication.context());
		String add = "";

		try {
			add = geo.getFromLocation(lat, lon, 1).get(0).getAddressLine(0);
		} catch (IOException e) {
		} catch (IndexOutOfBoundsException e) {
			add = ERROR;
		}

		return add;
	}

	/**
	 * Takes explicit coordinates so it can resolve a point other than the stored one; the
	 * no-argument overload passes the stored lat and lon.
	 */
	public static String getCity(double lat, double lon) {
		Geocoder geo = new Geocoder(HPApplication.context());
		String city = "";

		try {
			city = geo.getFromLocation(lat, lon, 1).get(0).getLocality();
			// Only the city and state lookups turn a null field into an empty string; the other
			// lookups return the field as is.
			if (city == null)
				city = "";
		} catch (IOException e) {
		} catch (IndexOutOfBoundsException e) {
			city = ERROR;
		}

		return city;
	}

	public static String getCity() {
		return HPLocationData.getCity(lat, lon);
	}
	
	public static String getCounty() {
		Geocoder geo = new Geocoder(HPApplication.context());
		String county = "";

		try {
			county = geo.getFromLocation(lat, lon, 1).get(0).getSubAdminArea();
		} catch (IOException e) {
		} catch (IndexOutOfBoundsException e) {
			county = ERROR;
		}

		return county;
	}

	public static String getState(double lat, double lon) {
		Geocoder geo = new Geocoder(HPApplication.context());
		String state = "";

		try {
			state = geo.getFromLocation(lat, lon, 1).get(0).getAdminArea();
			if (state == null)
				state = "";
		} catch (IOException e) {
		} catch (IndexOutOfBoundsException e) {
			state = ERROR;
		}

		return state;
	}
	
	public static String getState() {
		return HPLocationData.getState(lat, lon);
	}
	
	public static String getLandmark() {
		Geocoder geo = new Geocoder(HPApplication.context());
		String place = "";

		try {
			place = geo.getFromLocation(lat, lon, 1).get(0).getFeatureName();
		} catch (IOException e) {
		} catch (IndexOutOfBoundsException e) {
			place = ERROR;
		}
		return place;
	}
}
