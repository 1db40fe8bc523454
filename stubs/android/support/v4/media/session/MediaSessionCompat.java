// Stand-in for the support library's MediaSessionCompat: wraps a framework
// android.media.session.MediaSession, and keeps the last playback state it was given so that its
// controller c can return it.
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
	a callback;

	public MediaSessionCompat(Context context, String tag, ComponentName mediaButtonReceiver,
			PendingIntent mediaButtonIntent) {
		session = new MediaSession(context, tag);
		if (mediaButtonIntent != null) {
			session.setMediaButtonReceiver(mediaButtonIntent);
		}
	}

	/** Sets the callback. */
	public void a(a callback) {
		this.callback = callback;
		session.setCallback(callback.callback);
	}

	/** Sets the flags. */
	public void a(int flags) {
		session.setFlags(flags);
	}

	/** Sets the playback state. */
	public void a(PlaybackStateCompat state) {
		this.state = state;
		session.setPlaybackState(state.state);
	}

	/** Sets the session activity. */
	public void a(PendingIntent intent) {
		session.setSessionActivity(intent);
	}

	/** Sets the media-button receiver. */
	public void b(PendingIntent intent) {
		session.setMediaButtonReceiver(intent);
	}

	/** Plays locally on the given audio stream. */
	public void b(int stream) {
		session.setPlaybackToLocal(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
	}

	/** Sets whether the session is active. */
	public void a(boolean active) {
		session.setActive(active);
	}

	/** Releases the session. */
	public void a() {
		session.release();
	}

	/** The session token. */
	public Token b() {
		return new Token(this, session.getSessionToken());
	}

	/** A controller for this session. */
	public c c() {
		return new c(this);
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
	public static abstract class a {
		final Callback callback = new Callback();

		/** Play. */
		public void a() {
		}

		/** Pause. */
		public void b() {
		}

		/** Skip to next. */
		public void c() {
		}

		/** Skip to previous. */
		public void d() {
		}

		/** Fast-forward. */
		public void e() {
		}

		/** Rewind. */
		public void f() {
		}

		/** Stop. */
		public void g() {
		}

		/** Set rating. */
		public void a(RatingCompat rating) {
		}

		/** Play from media id. */
		public void a(String mediaId, Bundle extras) {
		}

		/** Command. */
		public void a(String command, Bundle extras, ResultReceiver cb) {
		}

		/** Seek. */
		public void b(long pos) {
		}

		/** Play from search. */
		public void b(String query, Bundle extras) {
		}

		/** Custom action. */
		public void c(String action, Bundle extras) {
		}

		/** Media-button event; by default the framework decides and calls the methods above. */
		public boolean a(Intent mediaButtonEvent) {
			return callback.frameworkMediaButtonEvent(mediaButtonEvent);
		}

		private class Callback extends MediaSession.Callback {
			boolean frameworkMediaButtonEvent(Intent mediaButtonEvent) {
				return super.onMediaButtonEvent(mediaButtonEvent);
			}

			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
				return a.this.a(mediaButtonEvent);
			}

			@Override
			public void onPlay() {
				a.this.a();
			}

			@Override
			public void onPause() {
				a.this.b();
			}

			@Override
			public void onSkipToNext() {
				a.this.c();
			}

			@Override
			public void onSkipToPrevious() {
				a.this.d();
			}

			@Override
			public void onFastForward() {
				a.this.e();
			}

			@Override
			public void onRewind() {
				a.this.f();
			}

			@Override
			public void onStop() {
				a.this.g();
			}

			@Override
			public void onSetRating(Rating rating) {
				a.this.a(new RatingCompat(rating));
			}

			@Override
			public void onPlayFromMediaId(String mediaId, Bundle extras) {
				a.this.a(mediaId, extras);
			}

			@Override
			public void onCommand(String command, Bundle args, ResultReceiver cb) {
				a.this.a(command, args, cb);
			}

			@Override
			public void onSeekTo(long pos) {
				a.this.b(pos);
			}

			@Override
			public void onPlayFromSearch(String query, Bundle extras) {
				a.this.b(query, extras);
			}

			@Override
			public void onCustomAction(String action, Bundle extras) {
				a.this.c(action, extras);
			}
		}
	}
}
