/*
 * Receives media-button and volume-changed broadcasts and either turns them into actions of this
 * app or passes play/pause on to another media player. onReceive first stores the AudioManager in
 * a field, then calls dispatchMediaIntent only when the service preference is on and no music is
 * playing. dispatchMediaIntent starts the voice test or sends next and previous commands through
 * MediaNotifier, and on volume changes outside a call it starts the voice test now or with a
 * delay, depending on the A2DP state. handleMediaButton then runs for every broadcast, whatever
 * those checks gave. It sends play/pause to the last receiver stored in preferences, to a player
 * with a started foreground service, or to the only other receiver, and aborts an ordered
 * broadcast when it takes the key.
 */
package com.alredex.clipsmsgreaderplus.media;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothController;
import com.alredex.clipsmsgreaderplus.svcrcv.PhoneCallReceiver;

import java.util.ArrayList;
import java.util.List;

public class MediaBtnReceiver extends BroadcastReceiver {

    /**
     * Used both as the log tag and as the wake-lock tag.
     */
    private String logTag = "MBR";
    /**
     * While true, startMediaListActivity logs and returns before it launches anything.
     */
    private boolean playerSelectionPending = true;
    private AudioManager audioManager;
    /**
     * Static, so it is shared by all instances; dispatchMediaIntent sets it to true on entry,
     * before any of its checks.
     */
    public static boolean mediaButtonHandled;

    /**
     * Sets the shared flag, then acts on a key-down media button or on a volume change. Key-up
     * events and any other action fall through with no effect.
     */
    private void dispatchMediaIntent(Context context, Intent intent) {
        mediaButtonHandled = true;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "enable_receiver" entry counts as enabled.
        final boolean enableReceiver = preferences.getBoolean("enable_receiver", true);
        if (!enableReceiver)
            return;

        KeyEvent eventKey;
        String action = intent.getAction();
        // Only the media-button branch reads eventKey, so a volume broadcast with no key extra is
        // not dereferenced; a media-button intent must carry the extra.
        eventKey = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            final int keyCode = eventKey.getKeyCode();
            // Only the key-down event reaches the branch below, so one press acts once.
            if (eventKey.getAction() == KeyEvent.ACTION_DOWN) {
                if (mediaButtonHandled) {
                    if (MediaButtonHelper.isPlayPauseKey(eventKey)) {
                        MediaNotifier.startVoiceTest(context);
                    } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) || (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
                        MediaNotifier.sendMediaCommand(context, keyCode);
                    }
                } else {
                    MediaNotifier.handleMediaKey(eventKey);
                }
            }
        } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
            // A ringing or active call skips the voice test. The state is read twice, once for
            // each comparison.
            if (PhoneCallReceiver.getCallState() != TelephonyManager.CALL_STATE_RINGING && PhoneCallReceiver.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mediaButtonHandled) {
                    // Connected A2DP starts the test at once, disconnected starts it through the
                    // delayed call, and any other A2DP state does nothing.
                    if (BluetoothController.getA2dpState() == BluetoothProfile.STATE_CONNECTED) {
                        MediaNotifier.startVoiceTest(context);
                    } else if (BluetoothController.getA2dpState() == BluetoothProfile.STATE_DISCONNECTED) {
                        MediaNotifier.runVoiceTestDelayed(context, 4);
                    }
                } else {
                    // synthesized volume-down key passed on to the key handler
                    KeyEvent volumeDownKey = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);

                    MediaNotifier.handleMediaKey(volumeDownKey);
                }
            } else {
                Log.w(logTag, " --> SKIP android.media.VOLUME_CHANGED_ACTION for TTS Alarm");
            }
        }
    }

    /**
     * Opens a chooser activity, passing on the original broadcast's extras, so the user can pick a
     * player. If the keyguard is up, it wakes the screen first.
     */
    private void startMediaListActivity(Context context, Intent intent, KeyEvent eventKey) {
        if (playerSelectionPending) {
            Log.w(logTag, "Media Button Receiver: Not Yet: Select a music player You play to: " + eventKey);
            return;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean keyGuardLocked = km.inKeyguardRestrictedInputMode();
        Intent launchIntent = new Intent("com.harleensahni.android.VIEW_MEDIA_LIST");
        // NEW_TASK is needed because the receiver's context is not an Activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtras(intent);
        if (keyGuardLocked) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, logTag);
            // Not reference-counted and acquired with a 3000 ms timeout, so the lock releases
            // itself without a matching release call.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(3000);
        }
        context.startActivity(launchIntent);
    }

    /**
     * Sends the mapped play/pause key to the stored component, but only when that component's
     * string contains the package of a started foreground service. It stops at the first match and
     * sends nothing when there is none.
     */
    private void forwardToLastReceiver(Context context, String lastReceiverString, int playPauseKeyCode) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> mediaReceivers = MediaButtonHelper.getMediaReceivers(pm, false, null);
        if (mediaReceivers == null)
            return;

        // The whole running-service list is read and then narrowed to services that are both
        // started and in the foreground.
        List<ActivityManager.RunningServiceInfo> allServices = am.getRunningServices(Integer.MAX_VALUE);
        List<ActivityManager.RunningServiceInfo> runningServices = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (ActivityManager.RunningServiceInfo serviceInfo : allServices) {
            if (serviceInfo.started && serviceInfo.foreground) {
                runningServices.add(serviceInfo);
            }
        }

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            // This is a substring test. For example, "com.x.player/com.x.player.Rx" contains
            // "com.x.player", so a running service of that package selects the stored component.
            if (service.foreground && service.started && lastReceiverString.contains(service.service.getPackageName())) {
                ComponentName serviceComponent = ComponentName.unflattenFromString(lastReceiverString);
                MediaButtonHelper.sendMediaKeyToComponent(context, serviceComponent, false, playPauseKeyCode, null);
                return;
            }
        }
    }

    /**
     * Only play/pause media-button intents go past the early returns. With music active, the key
     * goes to the stored receiver or to the first receiver whose package has a started foreground
     * service. With no music, the broadcast is consumed and the key goes to the one other
     * receiver, the chooser, or the stored receiver.
     */
    private void handleMediaButton(Context context, Intent intent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The flattened component that the monitor service's settings observer stores when another
        // app takes the media button.
        String lastReceiverString = preferences.getString("last_media_button_receiver", null);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> mediaReceivers = MediaButtonHelper.getMediaReceivers(pm, false, null);

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // Assumes that a media-button intent has extras.
        KeyEvent eventKey = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        int playPauseKeyCode = MediaButtonHelper.mapPlayPauseKey(eventKey);

        if (!MediaButtonHelper.isPlayPauseKey(eventKey)) {
            return;
        }

        if (audioManager.isMusicActive()) {
            if (lastReceiverString == null) {
                // some player is making sound, but we have no way of knowing what
                Log.d(logTag, "MediaBtnReceiver: may pass on event because music is already playing: " + eventKey);
                if (mediaReceivers == null)
                    return;

                List<ActivityManager.RunningServiceInfo> allServices = am.getRunningServices(Integer.MAX_VALUE);
                List<ActivityManager.RunningServiceInfo> runningServices = new ArrayList<ActivityManager.RunningServiceInfo>();
                for (ActivityManager.RunningServiceInfo serviceInfo : allServices) {
                    if (serviceInfo.started && serviceInfo.foreground) {
                        runningServices.add(serviceInfo);
                    }
                }

                // gotIt and the labelled break end both loops at the first player that has a
                // started foreground service.
                boolean gotIt = false;
                players:
                for (ResolveInfo player : mediaReceivers) {
                    // Skips this app's own receiver, so the key is never sent back here.
                    if (MediaBtnReceiver.class.getName().equals(player.activityInfo.name)) {
                        continue;
                    }
                    for (ActivityManager.RunningServiceInfo service : runningServices) {
                        if (service.foreground && service.started && player.activityInfo.packageName.equals(service.service.getPackageName())) {
                            // playing on this one
                            if (eventKey.getAction() == KeyEvent.ACTION_UP) {
                                MediaButtonHelper.sendMediaKeyToComponent(context, new ComponentName(player.activityInfo.packageName, player.activityInfo.name), false, playPauseKeyCode, null);
                            }
                            if (isOrderedBroadcast()) {
                                abortBroadcast();
                            }
                            gotIt = true;
                            break players;
                        }
                    }
                }

                // With the "conservative" preference on and no running player found, the event is
                // consumed and the chooser is offered on key-up.
                if (!gotIt && preferences.getBoolean("conservative", false)) {
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                    if (eventKey.getAction() == KeyEvent.ACTION_UP) {
                        Log.w(logTag, "MediaBtnReceiver: Select a music player You play to");
                        startMediaListActivity(context, intent, eventKey);
                    }
                }
            } else {
                // In this branch the broadcast is not aborted, so it continues to other receivers
                // after the key-up is forwarded.
                if (eventKey.getAction() == KeyEvent.ACTION_UP) {
                    MediaButtonHelper.sendMediaKeyToComponent(context, ComponentName.unflattenFromString(lastReceiverString), false, playPauseKeyCode, null);
                }
            }
        } else {
            // With no music playing, every ordered play/pause broadcast is consumed here, before
            // the key-up check.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            // only one available
            if (eventKey.getAction() == KeyEvent.ACTION_UP) {
                // A size of 2 means this app's receiver plus one other. For a list of
                // [MediaBtnReceiver, PlayerX], the key goes to PlayerX.
                if (mediaReceivers != null && mediaReceivers.size() == 2) {
                    for (ResolveInfo receiver : mediaReceivers) {
                        if (!MediaBtnReceiver.class.getName().equals(receiver.activityInfo.name)) {
                            MediaButtonHelper.sendMediaKeyToComponent(context, new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name), false, playPauseKeyCode, null);
                            return;
                        }
                    }
                } else if (lastReceiverString == null) {
                    Log.w(logTag, "MediaBtnReceiver: Select a music player You play to");
                    startMediaListActivity(context, intent, eventKey);
                } else {
                    forwardToLastReceiver(context, lastReceiverString, playPauseKeyCode);
                }

            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final AppPrefs preferences = new AppPrefs(context);
        // handleMediaButton calls isMusicActive on this field, so it must be set before either
        // handler runs.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (preferences.getBoolean(AppPrefs.serviceEnabledKey, false) && !audioManager.isMusicActive()) {
            dispatchMediaIntent(context, intent);
        }

        // Runs whatever the check above decided, so one broadcast can go through both handlers.
        handleMediaButton(context, intent);

    }

}
