// Stand-in for the support library's MediaControllerCompat: reads the playback state the session
// was last given and hands media keys to the session's callback, because Robolectric does neither
// through a framework MediaController.
package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.KeyEvent;

public final class MediaControllerCompat {
	private final MediaSessionCompat session;

	public MediaControllerCompat(Context context, MediaSessionCompat.Token token) throws RemoteException {
		this(token.session);
	}

	MediaControllerCompat(MediaSessionCompat session) {
		this.session = session;
	}

	public PlaybackStateCompat getPlaybackState() {
		return session.state;
	}

	/** Dispatches a media key to the session's callback as a media-button intent. */
	public boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
		// Any key event is passed on, even null. The support library throws
		// IllegalArgumentException for a null key event.
		return session.callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
	}
}
