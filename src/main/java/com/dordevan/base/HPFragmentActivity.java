package com.dordevan.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.more.notifications.NotificationsListActivity;
import com.dordevan.data.HPSessionData;

/**
 * Base of the screens that hold fragments. Subclasses set their content themselves.
 */
public class HPFragmentActivity extends FragmentActivity {

	protected void showBackButton() {
		HPScreen.showBackButton(this, HPScreen.finishOnClick(this));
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

	/**
	 * Shows the unread alerts count on the action bar's badge, hidden at 0. Tapping it opens the alerts.
	 */
	public void updateAlerts() {
		TextView alerts = (TextView) findViewById(R.id.alerts);
		if (alerts == null)
			return;

		int count = HPSessionData.instance().getMyData().optInt("unread_alerts_count");
		alerts.setText(String.valueOf(count));
		alerts.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		alerts.setOnClickListener(onAlertsClick);
	}

	private View.OnClickListener onAlertsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(HPApplication.context(), NotificationsListActivity.class));
		}
	};

	/**
	 * Layout <fragment> tags hold support fragments: the platform's own fragment manager must not take them.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name))
			return onCreateView(name, context, attrs);
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return HPScreen.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}
}
