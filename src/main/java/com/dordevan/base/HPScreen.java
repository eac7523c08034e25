/*
 * Static helpers that HPActivity and HPFragmentActivity both call, so the back button, loading
 * view, alert dialogs, toasts and home menu work alike on every screen. Each helper takes the
 * activity it acts on. Only setLoading moves its work onto the UI thread itself.
 */
package com.dordevan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dordevan.HPApplication;
import com.dordevan.Hipster;
import com.dordevan.R;
import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.ui.actionbar.HPActionBar;

/**
 * Screen code shared by HPActivity and HPFragmentActivity.
 */
final class HPScreen {

	static View.OnClickListener finishOnClick(final Activity activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/**
	 * The layout must hold an HPActionBar with the id actionbar; otherwise the cast or the call
	 * fails.
	 */
	static void showBackButton(Activity activity, View.OnClickListener listener) {
		((HPActionBar) activity.findViewById(R.id.actionbar)).showBackButton(listener);
	}

	/**
	 * Shows or hides the layout's loading view, if it has one. Safe from any thread.
	 */
	static void setLoading(final Activity activity, final boolean visible) {
		// runOnUiThread runs the change at once when already on the UI thread, and queues it
		// otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View loading = activity.findViewById(R.id.loading);
				if (loading != null)
					loading.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * An empty title shows none. Without a button listener there is only an OK button.
	 */
	static void showAlert(Activity activity, String title, String message, String buttonText, DialogInterface.OnClickListener onButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		builder.setMessage(message);
		if (onButton != null) {
			// buttonText is used only together with a listener; Cancel simply dismisses the
			// dialog.
			builder.setPositiveButton(buttonText, onButton);
			builder.setNegativeButton("Cancel", null);
		} else {
			builder.setPositiveButton("OK", null);
		}
		builder.show();
	}

	static void showToast(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles the items of menu_home and menu_home_only.
	 */
	static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// REFRESH goes out as an app-wide broadcast, so any receiver registered for it
			// reloads, not just this screen.
			HPApplication.context().sendBroadcast(new Intent("REFRESH"));
			return true;
		case R.id.home:
			Intent home = new Intent(HPApplication.context(), FeedsActivity.class);
			// With a FeedsActivity already in the task, CLEAR_TOP closes the screens above it
			// instead of stacking a new one.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.putExtra("EXTRA_POP", true);
			activity.startActivity(home);
			return true;
		case R.id.logout:
			// The session is cleared before the splash screen starts, so it opens logged out;
			// finish() also closes this screen.
			HPAPI.logout();
			Intent splash = new Intent(HPApplication.context(), Hipster.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(splash);
			activity.finish();
			return true;
		}
		// Unknown ids return false, so the caller falls through to the platform's handler.
		return false;
	}
}
