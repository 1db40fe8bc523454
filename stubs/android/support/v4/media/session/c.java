// Stand-in for the support library's MediaControllerCompat (obfuscated as c): reads the playback
// state the session was last given and hands media keys to the session's callback, because
// Robolectric does neither through a framework MediaController.
package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.KeyEvent;

public final class c {
	private final MediaSessionCompat session;

	public c(Context context, MediaSessionCompat.Token token) throws RemoteException {
		this(token.session);
	}

	c(MediaSessionCompat session) {
		this.session = session;
	}

	/** The playback state. */
	public PlaybackStateCompat a() {
		return session.state;
	}

	/** Dispatches a media key to the session's callback as a media-button intent. */
	public boolean a(KeyEvent keyEvent) {
		return session.callback.a(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
	}
}
