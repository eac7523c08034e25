/*
 * Builds Notifications that use the app's status icon and open the Hipster activity when tapped.
 * The two-argument form stamps the current time.
 */
package com.dordevan.utils.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dordevan.HPApplication;
import com.dordevan.Hipster;
import com.dordevan.R;

public class HPNotificationUtils {
	
	public static Notification getNotification(String title, String msg) {
		return getNotification(title, msg, System.currentTimeMillis());
	}
	
	public static Notification getNotification(String title, String msg, long time) {
		int icon = R.drawable.ic_stat_hipster;
	        
	    // The message doubles as the ticker text, and time is the event time recorded on the
	    // notification.
	    Notification notification = new Notification(icon, msg, time);
	    Context context = HPApplication.context();
	    Intent notificationIntent = new Intent(context, Hipster.class);
	    // The request code and flags are both 0, so every notification built here carries an
	    // equivalent PendingIntent for the same activity.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

	    notification.setLatestEventInfo(context, title, msg, contentIntent);
	    
	    return notification;
	}

}
