package com.dordevan;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.dordevan.activity.connect.SocialConnect;
import com.dordevan.service.HipsterService;
import com.dordevan.utils.analytics.HPAnalytics;

import java.util.UUID;

public class HPApplication extends Application {

	private static HPApplication _instance;

	public static HPApplication context() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;

		Crittercism.init(this, "XXXXXXXXXXXXXXXXXXXXXXXX");
		HPAnalytics.init(this);
		SocialConnect.init();
		startService(new Intent(this, HipsterService.class));
	}

	/**
	 * The app-wide preferences, which hold the session. HPAPI.logout clears them all.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * A device id made once and kept in its own file, so logging out does not change it.
	 */
	public static String getUdid() {
		SharedPreferences device = _instance.getSharedPreferences("device", MODE_PRIVATE);
		String udid = device.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			device.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	public void showToast(final String message, final int duration) {
		// Callers may be off the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(HPApplication.this, message, duration).show();
			}
		});
	}
}
