/*
 * Application class that runs once per process start: it loads AsyncTask on the main thread and,
 * on Android 8.0 (API 26) or later, registers a notification channel of minimum importance for
 * background activities.
 */
package com.dg.gtd.toodledo;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.gtd.toodledo.demo.R;

public class DgtToodledoPlugin extends Application {

	private static final String TAG = DgtToodledoPlugin.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");

		// touch class so it gets loaded on main thread
		try {
			// Class.forName also initializes the class on this thread; if it fails, the error is
			// only logged and startup goes on.
			Class.forName("android.os.AsyncTask");
			Logger.d(TAG, "android.os.AsyncTask touched");
		}
		catch (ClassNotFoundException e) {
			Log.e(TAG, "Touching android.os.AsyncTask", e);
		}

		// create background activities notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// NotificationChannel exists only from API 26, so this guard keeps older devices from
			// reaching the @TargetApi method.
			createBackgroundActivitiesNotificationChannel();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createBackgroundActivitiesNotificationChannel() {
		String channelName = getString(R.string.channel_name_background_services);
		String channelDescription = getString(R.string.channel_name_background_services_desc);
		// Notifications must be posted with this same channel id to land in it. Registering an
		// existing id again does not add a second channel.
		NotificationChannel channel = new NotificationChannel("my_channel_bg_activities", channelName,
				NotificationManager.IMPORTANCE_MIN);
		channel.setDescription(channelDescription);

		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}
}
