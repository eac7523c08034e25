/*
 * Routes the back button, loading view, alerts, toasts and menu items of plain screens through
 * HPScreen, so they behave like the fragment screens. Subclasses change behaviour through
 * overridable members: refresh() for pull-to-refresh, and backButtonPressed for the back arrow.
 */
package com.dordevan.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;

import eu.erikw.PullToRefreshListView;

/**
 * Base of the plain screens. Subclasses set their content and call init() themselves.
 */
public class HPActivity extends Activity {

	/** Runs when the back button is tapped; subclasses may replace it, even after showBackButton. */
	protected View.OnClickListener backButtonPressed = HPScreen.finishOnClick(this);

	/**
	 * Any pull-to-refresh list given this listener calls refresh(), which does nothing unless a
	 * subclass overrides it.
	 */
	protected PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refresh();
		}
	};

	protected void init() {
	}

	public void refresh() {
	}

	protected void showBackButton() {
		HPScreen.showBackButton(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at tap time, not when the button is set up, which is why a
				// later reassignment still applies.
				backButtonPressed.onClick(v);
			}
		});
	}

	public void showLoading() {
		HPScreen.setLoading(this, true);
	}

	public void hideLoading() {
		HPScreen.setLoading(this, false);
	}

	protected void showAlert(String title, String message) {
		HPScreen.showAlert(this, title, message, null, null);
	}

	protected void showAlert(String title, String message, String buttonText, DialogInterface.OnClickListener onButton) {
		HPScreen.showAlert(this, title, message, buttonText, onButton);
	}

	protected void showToast(String message) {
		HPScreen.showToast(this, message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items HPScreen does not handle fall back to the platform's default handling.
		return HPScreen.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}
}
