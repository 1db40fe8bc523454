/*
 * Starts ClipsMsgReaderService with type 120 on each broadcast it receives, but only when the
 * saved service-enabled preference is true; the preference defaults to false.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alredex.common.util.AppPrefs;

public class ReaderStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppPrefs settings = new AppPrefs(context);

		boolean readerEnabled = settings.getBoolean(	AppPrefs.serviceEnabledKey, false);

		if (readerEnabled == true) {
			Intent nintent = new Intent(context,	ClipsMsgReaderService.class);
			nintent.putExtra("type", 120);
			context.startService(nintent);
		}

	}

}
