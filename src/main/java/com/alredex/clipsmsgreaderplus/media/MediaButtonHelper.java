/*
 * Helps the app act on hardware media keys and pass them on to other apps' media-button receivers.
 * It folds the play and pause key codes into one play/pause code. It lists the ACTION_MEDIA_BUTTON
 * receivers, optionally dropping any whose class name is in the comma-separated "hidden_apps"
 * preference. It can also deliver a synthetic key down/up pair to one chosen receiver component.
 */
package com.alredex.clipsmsgreaderplus.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

final public class MediaButtonHelper {

    /**
     * Maps KEYCODE_MEDIA_PLAY and KEYCODE_MEDIA_PAUSE to KEYCODE_MEDIA_PLAY_PAUSE so callers
     * handle a single toggle code; any other code, such as KEYCODE_MEDIA_NEXT, is returned
     * unchanged.
     */
    public static int mapPlayPauseKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
        return keyCode;
    }


    /**
     * Returns the receiver's class name from its activityInfo, which is the string the hidden_apps
     * entries are compared against.
     */
    public static String getReceiverName(ResolveInfo ri, PackageManager pm) {
        return ri.activityInfo.name;
    }


    public static List<ResolveInfo> getMediaReceivers(PackageManager pm, boolean currentOnly,
                                                      Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> allReceivers = pm.queryBroadcastReceivers(intent,
                PackageManager.GET_INTENT_FILTERS
                        | PackageManager.GET_RESOLVED_FILTER);

        // With currentOnly false, every queried receiver is returned unfiltered.
        if (currentOnly) {
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            List<String> hiddenApps = Arrays.asList(sharedPrefs.getString(
                    "hidden_apps", "").split(","));
            // Walks from the end so that removing an entry does not shift the entries still to be
            // checked; with three receivers where index 1 is hidden, indices 2, 1 and 0 are
            // visited and only index 1 is dropped.
            for (int i = allReceivers.size() - 1; i >= 0; --i) {
                if (hiddenApps.contains(getReceiverName(allReceivers.get(i), pm))) {
                    allReceivers.remove(i);
                }
            }
            return allReceivers;
        } else {
            return allReceivers;
        }
    }


    /**
     * Sends a key-down and then a key-up KEY_EVENT for keyCode, each as an ordered broadcast
     * addressed only to component, with receiver as the final result receiver of each. When
     * launchApp is set and the package has a launch intent, that activity is started before the
     * keys are sent; a package without one still gets the keys.
     */
    public static void sendMediaKeyToComponent(Context context,
                                               ComponentName component, boolean launchApp, int keyCode,
                                               BroadcastReceiver receiver) {
        Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        keyDown.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(SystemClock.uptimeMillis(), SystemClock
                        .uptimeMillis(), KeyEvent.ACTION_DOWN,
                        keyCode, 0));

        Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        keyUp.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(SystemClock.uptimeMillis(), SystemClock
                        .uptimeMillis(), KeyEvent.ACTION_UP,
                        keyCode, 0));

        keyDown.setComponent(component);
        keyUp.setComponent(component);

        if (launchApp) {
            Intent direct = context.getPackageManager()
                    .getLaunchIntentForPackage(component.getPackageName());
            if (direct != null) {
                context.startActivity(direct);

            }
        }
        context.sendOrderedBroadcast(keyDown, null, receiver, null,
                Activity.RESULT_OK, null, null);
        context.sendOrderedBroadcast(keyUp, null, receiver, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * True only for the play, pause and play/pause codes, the three that mapPlayPauseKey leaves as
     * KEYCODE_MEDIA_PLAY_PAUSE.
     */
    public static boolean isPlayPauseKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean handledPlayPause = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                handledPlayPause = true;
                break;
        }
        return handledPlayPause;
    }
}
