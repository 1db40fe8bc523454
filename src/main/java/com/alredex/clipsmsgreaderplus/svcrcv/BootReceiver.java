/*
 * Handles the boot completed broadcast. If the saved service-enabled preference is true, it starts
 * the reader service with a type extra of 77, then starts the media player and media button
 * monitor services. Broadcasts with any other action are only logged.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alredex.clipsmsgreaderplus.media.MediaButtonMonitorService;
import com.alredex.clipsmsgreaderplus.media.MediaPlayerService;
import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;

/**
 * 端末をリブートしたときに動くレシーバ
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = "BootReceiver";
        // Logs every broadcast received, whatever its action.
        AppLogger.log(tag, "onReceive :" + intent.getFlags());

        // rebootしたときに動くコード
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AppLogger.log(tag, "BOOT_COMPLETED");

            AppPrefs pref = new AppPrefs(context);
            // The default is false, so if the preference was never saved, nothing is started.
            boolean svcEna = pref.getBoolean(AppPrefs.serviceEnabledKey, false);

            if (svcEna) {
                ComponentName cn = new ComponentName(context.getPackageName(), ClipsMsgReaderService.class.getName());
                // Uses the same "type" extra key that sendToReaderService fills with message
                // types.
                context.startService(new Intent().setComponent(cn).putExtra("type", 77));

                context.startService(new Intent(context, MediaPlayerService.class));
                context.startService(new Intent(context, MediaButtonMonitorService.class));
            }
        }
    }
}
