// Stand-in for the support library's MediaSessionCompat: wraps a framework
// android.media.session.MediaSession, and keeps the last playback state it was given so that its
// controller can return it.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Rating;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.RatingCompat;

public class MediaSessionCompat {
	public static final int FLAG_HANDLES_MEDIA_BUTTONS = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS;
	public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;

	private final MediaSession session;
	PlaybackStateCompat state;
	Callback callback;

	public MediaSessionCompat(Context context, String tag, ComponentName mediaButtonReceiver,
			PendingIntent mediaButtonIntent) {
		// The ComponentName argument is ignored here; the support class builds a media-button
		// PendingIntent from it when none is given.
		session = new MediaSession(context, tag);
		if (mediaButtonIntent != null) {
			session.setMediaButtonReceiver(mediaButtonIntent);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
		// A null callback throws here, while the support class accepts null to remove the
		// callback.
		session.setCallback(callback.frameworkCallback);
	}

	public void setFlags(int flags) {
		session.setFlags(flags);
	}

	public void setPlaybackState(PlaybackStateCompat state) {
		this.state = state;
		// A null state throws here, while the support class passes null on to the framework
		// session.
		session.setPlaybackState(state.state);
	}

	public void setSessionActivity(PendingIntent intent) {
		session.setSessionActivity(intent);
	}

	public void setMediaButtonReceiver(PendingIntent intent) {
		session.setMediaButtonReceiver(intent);
	}

	public void setPlaybackToLocal(int stream) {
		session.setPlaybackToLocal(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
	}

	public void setActive(boolean active) {
		session.setActive(active);
	}

	public void release() {
		session.release();
	}

	public Token getSessionToken() {
		return new Token(this, session.getSessionToken());
	}

	public MediaControllerCompat getController() {
		return new MediaControllerCompat(this);
	}

	/** The session token: this session and the framework token. */
	public static final class Token {
		final MediaSessionCompat session;
		final MediaSession.Token token;

		Token(MediaSessionCompat session, MediaSession.Token token) {
			this.session = session;
			this.token = token;
		}
	}

	/** The session callback; a framework MediaSession.Callback forwards to it. */
	public static abstract class Callback {
		final FrameworkCallback frameworkCallback = new FrameworkCallback();

		public void onPlay() {
		}

		public void onPause() {
		}

		public void onSkipToNext() {
		}

		public void onSkipToPrevious() {
		}

		public void onFastForward() {
		}

		public void onRewind() {
		}

		public void onStop() {
		}

		public void onSetRating(RatingCompat rating) {
		}

		public void onPlayFromMediaId(String mediaId, Bundle extras) {
		}

		public void onCommand(String command, Bundle extras, ResultReceiver cb) {
		}

		public void onSeekTo(long pos) {
		}

		public void onPlayFromSearch(String query, Bundle extras) {
		}

		public void onCustomAction(String action, Bundle extras) {
		}

		/** Media-button event; by default the framework decides and calls the methods above. */
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			return frameworkCallback.frameworkMediaButtonEvent(mediaButtonEvent);
		}

		private class FrameworkCallback extends MediaSession.Callback {
			boolean frameworkMediaButtonEvent(Intent mediaButtonEvent) {
				return super.onMediaButtonEvent(mediaButtonEvent);
			}

			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
				return Callback.this.onMediaButtonEvent(mediaButtonEvent);
			}

			@Override
			public void onPlay() {
				Callback.this.onPlay();
			}

			@Override
			public void onPause() {
				Callback.this.onPause();
			}

			@Override
			public void onSkipToNext() {
				Callback.this.onSkipToNext();
			}

			@Override
			public void onSkipToPrevious() {
				Callback.this.onSkipToPrevious();
			}

			@Override
			public void onFastForward() {
				Callback.this.onFastForward();
			}

			@Override
			public void onRewind() {
				Callback.this.onRewind();
			}

			@Override
			public void onStop() {
				Callback.this.onStop();
			}

			@Override
			public void onSetRating(Rating rating) {
				Callback.this.onSetRating(new RatingCompat(rating));
			}

			@Override
			public void onPlayFromMediaId(String mediaId, Bundle extras) {
				Callback.this.onPlayFromMediaId(mediaId, extras);
			}

			@Override
			public void onCommand(String command, Bundle args, ResultReceiver cb) {
				Callback.this.onCommand(command, args, cb);
			}

			@Override
			public void onSeekTo(long pos) {
				Callback.this.onSeekTo(pos);
			}

			@Override
			public void onPlayFromSearch(String query, Bundle extras) {
				Callback.this.onPlayFromSearch(query, extras);
			}

			@Override
			public void onCustomAction(String action, Bundle extras) {
				Callback.this.onCustomAction(action, extras);
			}
		}
	}
}
