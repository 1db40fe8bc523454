/*
 * Runs a MediaSessionCompat that takes media keys and transport controls and drives MediaNotifier
 * with them. The first start command builds the session, which is kept in a static field. The
 * session's media-button PendingIntent starts this same service with ACTION_MEDIA_BUTTON, and
 * onStartCommand hands that key to the MediaControllerCompat, which delivers it to the session
 * callback. On key-down the callback starts the voice test and flips the advertised playing/paused
 * state, or sends next and previous commands. Play, pause and stop call MediaNotifier, post a
 * notification or stop the service. onDestroy releases the session and clears the static field, so
 * the next start builds a new one.
 */
package com.alredex.clipsmsgreaderplus.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.activity.MainActivity;

public class MediaPlayerService extends Service {
    /**
     * Static, so the static updatePlaybackState can reach it; it is null before the first start
     * and after onDestroy.
     */
    private static MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;

    private final static String tag = MediaPlayerService.class.getSimpleName();

    /**
     * The last state set by updatePlaybackState; shared across instances.
     */
    private static int playbackState;

    public MediaPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a notification action that restarts this service with the given action string. The
     * intents differ by action, so each one gets its own PendingIntent even though all use request
     * code 1.
     */
    private NotificationCompat.Action createNotificationAction(int icon, String title, String intentAction) {
        Intent actionIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        actionIntent.setAction(intentAction); // A string containing the action name
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Flips the session's advertised state: PLAYING becomes PAUSED and PAUSED becomes PLAYING. Any
     * other state reuses the previous value. From the initial PLAYING, the first call gives PAUSED
     * and the second gives PLAYING. It does nothing when no session exists.
     */
    public static void updatePlaybackState(int audioManagerStreamState) {
        if (mediaSession != null) {
            MediaControllerCompat controller = mediaSession.getController();
            PlaybackStateCompat state = controller.getPlaybackState();
            int transportControl = state.getState();
            if (transportControl == PlaybackStateCompat.STATE_PLAYING)
                playbackState = PlaybackStateCompat.STATE_PAUSED;
            else if (transportControl == PlaybackStateCompat.STATE_PAUSED)
                playbackState = PlaybackStateCompat.STATE_PLAYING;

            // The rebuilt state has an unknown position, a speed of 1.0 and the current elapsed
            // time.
            state = new PlaybackStateCompat.Builder()
                    .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                    .build();

            mediaSession.setPlaybackState(state);
        }

    }

    /**
     * The notification text comes only from the title string resource.
     */
    private void showNotification(NotificationCompat.Action action) {
        MediaNotifier.showNotification(getApplicationContext(), getString(R.string.noti_title_msg));

    }

    /**
     * Builds the session, its controller, callback, flags, initial state and local playback, then
     * activates it. onStartCommand calls it only while the static session is null.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getBaseContext(), MediaBtnReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        mediaButtonIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        // Request code 10 keeps this PendingIntent apart from the notification actions (1) and the
        // session activity (11).
        PendingIntent onMediaButtonPendingIntent = PendingIntent.getService(getApplicationContext(), 10, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mediaSession = new MediaSessionCompat(getApplicationContext(), "Clips Session)", mediaButtonReceiver, onMediaButtonPendingIntent);

        try {
            // onStartCommand uses this controller to dispatch media keys; if construction throws,
            // the field stays unset.
            mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Opens MainActivity when the user taps the session in a system media control.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 11, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mediaSession.setSessionActivity(activityPendingIntent);
        mediaSession.setMediaButtonReceiver(onMediaButtonPendingIntent);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();
                Log.e(tag, "  --> onPlay");
                MediaNotifier.resumePlayback();
                showNotification(createNotificationAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
                Log.e(tag, "  --> onSetRating");
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);
                Log.e(tag, "  --> onPlayFromMediaId");

            }

            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String action = mediaButtonEvent.getAction();
                KeyEvent eventKey = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down media-button events are handled here; key-up events and other
                // actions go to the default callback handling.
                if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                    final int keyCode = eventKey.getKeyCode();
                    if (eventKey.getAction() == KeyEvent.ACTION_DOWN) {
                        if (MediaButtonHelper.isPlayPauseKey(eventKey)) {
                            // The voice-test result is returned as whether the key was handled,
                            // and the advertised state flips on every play/pause press.
                            boolean state = MediaNotifier.startVoiceTest(getBaseContext());
                            updatePlaybackState(AudioManager.STREAM_MUSIC);
                            return state;
                        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) || (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
                            MediaNotifier.sendMediaCommand(getApplicationContext(), keyCode);
                        }
                        // Next, previous and any other key-down codes report the event as not
                        // handled.
                        return false;
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.e(tag, "  --> onPause");
                MediaNotifier.pausePlayback();
                showNotification(createNotificationAction(android.R.drawable.ic_media_play, "Play", "action_play"));
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                Log.e(tag, "  --> onSeekTo");
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                super.onPlayFromSearch(query, extras);
                Log.e(tag, "  --> onPlayFromSearch");
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.e(tag, "  --> onSkipToNext");
                showNotification(createNotificationAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.e(tag, "  --> onSkipToPrevious");
                showNotification(createNotificationAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.e(tag, "  --> onFastForward");
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.e(tag, "  --> onRewind");
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.e(tag, "  --> onStop");
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(1);
                Intent i = new Intent(getApplicationContext(), MediaPlayerService.class);
                // Stopping the service leads to onDestroy, which releases the session.
                stopService(i);
            }
        });

        // Declares that the session handles both media buttons and transport controls.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The initial state advertises play, pause, play/pause, skip, rewind and play-from-id
        // actions, with PLAYING at position 0.
        PlaybackStateCompat ps = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())
                .build();

        mediaSession.setPlaybackState(ps);

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A relative volume provider seeded with the music stream's maximum and current volume.
        VolumeProviderCompat mVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVolume, streamVolume) {
            @Override
            public void onAdjustVolume(int direction) {
                super.onAdjustVolume(direction);
                // Stores the direction value itself (-1, 0 or 1) as the current volume.
                setCurrentVolume(direction);
            }

            @Override
            public void onSetVolumeTo(int volumenum) {
                super.onSetVolumeTo(volumenum);
                // Sets the current volume back to its existing value, so volumenum is not applied.
                int currentVolume = getCurrentVolume();
                getMaxVolume();
                setCurrentVolume(currentVolume);
            }
        };

        if (mVolumeProvider != null) {
            mVolumeProvider.setCallback(new VolumeProviderCompat.Callback() {
                @Override
                public void onVolumeChanged(VolumeProviderCompat volumeProvider) {
                }
            });
        }

        // With local playback on STREAM_MUSIC, system volume changes for the session act on the
        // music stream.
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        // Activated last, after the callback, flags and state are in place.
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Static check, so one session lives across start commands until onDestroy clears it.
        if (MediaPlayerService.mediaSession == null) {
            initMediaSession();
        }
        // A media key sent to the session's media-button PendingIntent goes on to its callback.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            mediaController.dispatchMediaButtonEvent(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }

        // Returns the default Service result for this start.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        // Cleared so the next onStartCommand builds a new session and updatePlaybackState does
        // nothing meanwhile.
        mediaSession = null;

        super.onDestroy();
    }

}
