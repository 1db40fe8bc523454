// Stand-in for the support library's MediaControllerCompat (obfuscated as c): reads the playback
// state the session was last given, because Robolectric does not hand it back through a framework
// MediaController.
package android.support.v4.media.session;

import android.content.Context;
import android.os.RemoteException;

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
}
