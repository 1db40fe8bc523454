/*
 * A started service that keeps MediaBtnReceiver registered as the media-button event receiver on
 * API levels up to KITKAT_WATCH. It watches the "media_button_receiver" system setting: when
 * another component takes over, the service stores that component in "last_media_button_receiver"
 * for MediaBtnReceiver to use and registers again. onCreate builds receiverName before the
 * observer, because onChange compares against it. onStartCommand registers, and onDestroy
 * unregisters both the receiver and the observer.
 */
package com.alredex.clipsmsgreaderplus.media;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

public class MediaButtonMonitorService extends Service {
    public MediaButtonMonitorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    public ComponentName receiverName;
    public SettingsObserver settingsObserver;
    public AudioManager audioManager;

    /**
     * Registers itself in its constructor, so building it is enough to start watching. Its Handler
     * uses the looper of the constructing thread, which is the thread onCreate runs on.
     */
    private class SettingsObserver extends ContentObserver {

        MediaButtonMonitorService service;
        ContentResolver contentResolver;

        SettingsObserver(MediaButtonMonitorService service) {
            super(new Handler());
            this.service = service;
            contentResolver = this.service.getContentResolver();
            contentResolver.registerContentObserver(Settings.System.getUriFor("media_button_receiver"), false, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("SettingsObserver", "onChange(" + selfChange + ")");
            String mbr = android.provider.Settings.System.getString(contentResolver, "media_button_receiver");
            Log.d("SettingsObserver", "MEDIA_BUTTON_RECEIVER changed to " + mbr);
            Log.d("SettingsObserver", "'" + mbr + "' == '" + service.receiverName.flattenToString() + "'");

            // A cleared or absent value names no other app; the receiver name is set in onCreate
            // before this observer is built.
            if (selfChange || mbr == null || mbr.equals(service.receiverName.flattenToString())) {
                return;
            }

            // commit() writes synchronously, so the stored component is saved before registration
            // takes the button back.
            PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).edit().putString("last_media_button_receiver", mbr).commit();

            Log.d("SettingsObserver", "Set LAST_MEDIA_BUTTON_RECEIVER to " + mbr);
            service.registerMediaButtonReceiver();
        }

    }

    public void registerMediaButtonReceiver() {
        Log.d("ButtonMonitorService", "registerMediaButtonReceiver()");
        // On later API levels this does nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            audioManager.registerMediaButtonEventReceiver(receiverName);
        }
    }

    @Override
    public void onCreate() {
        Log.w("ButtonMonitorService", "onCreate()");
        // Must be set before the observer is created, because onChange compares against it.
        receiverName = new ComponentName(getPackageName(), MediaBtnReceiver.class.getName());
        settingsObserver = new SettingsObserver(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d("ButtonMonitorService", "onDestroy() called. Unregistering media button receiver.");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            audioManager.unregisterMediaButtonEventReceiver(receiverName);
        }
        getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ButtonMonitorService", "onStartCommand(" + intent + ", " + flags + ", " + startId);
        registerMediaButtonReceiver();
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and it is not read here.
        return START_STICKY;
    }
}
