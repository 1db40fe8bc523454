// Stand-in for the support library's PlaybackStateCompat: wraps a framework
// android.media.session.PlaybackState, built by the nested Builder.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

/**
 * Holds its values in a framework PlaybackState, so it needs API 21, unlike the support library's
 * class, which stores them itself and works on older Android versions.
 */
public final class PlaybackStateCompat {
	public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
	public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;

	public static final long ACTION_REWIND = PlaybackState.ACTION_REWIND;
	public static final long ACTION_SKIP_TO_PREVIOUS = PlaybackState.ACTION_SKIP_TO_PREVIOUS;
	public static final long ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT;
	public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;
	public static final long ACTION_PAUSE = PlaybackState.ACTION_PAUSE;
	public static final long ACTION_PLAY_PAUSE = PlaybackState.ACTION_PLAY_PAUSE;
	public static final long ACTION_PLAY_FROM_MEDIA_ID = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;

	public static final long PLAYBACK_POSITION_UNKNOWN = PlaybackState.PLAYBACK_POSITION_UNKNOWN;

	final PlaybackState state;

	private PlaybackStateCompat(PlaybackState state) {
		this.state = state;
	}

	/** The state, such as STATE_PLAYING. */
	public int getState() {
		return state.getState();
	}

	public static final class Builder {
		private final PlaybackState.Builder builder = new PlaybackState.Builder();

		public Builder setActions(long actions) {
			builder.setActions(actions);
			return this;
		}

		public Builder setState(int state, long position, float speed, long updateTime) {
			builder.setState(state, position, speed, updateTime);
			return this;
		}

		public PlaybackStateCompat build() {
			return new PlaybackStateCompat(builder.build());
		}
	}
}
