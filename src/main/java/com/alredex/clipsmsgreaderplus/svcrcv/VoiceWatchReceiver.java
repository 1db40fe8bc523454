/*
 * Receives the clock alarm that VoiceWatchService schedules. When the service-enabled preference
 * is true, it starts VoiceWatchService with act "ring" so the service can speak the time and book
 * the next alarm.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;

public class VoiceWatchReceiver extends BroadcastReceiver {

	private static final String tag = "VoiceWatchReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		AppLogger.debug(tag, "onReceive :" + intent.getFlags());

		AppPrefs settings = new AppPrefs(context);
		boolean appEnabled = settings.getBoolean(AppPrefs.serviceEnabledKey,
				false);

		AppLogger.info(tag, "app is " + appEnabled);

		if (appEnabled == true) {
			AppLogger.debug(tag, "Received Alarm");

			Intent sintent = new Intent(context, VoiceWatchService.class);

			sintent.putExtra("act", "ring");

			context.startService(sintent);
		}

	}

}
