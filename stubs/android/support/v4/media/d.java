// Stand-in for the support library's VolumeProviderCompat (obfuscated as d): holds a framework
// android.media.VolumeProvider whose adjust and set-to calls come back to b(int) and c(int).
package android.support.v4.media;

import android.media.VolumeProvider;

public abstract class d {
	public static final int VOLUME_CONTROL_RELATIVE = VolumeProvider.VOLUME_CONTROL_RELATIVE;

	private final VolumeProvider provider;
	private a callback;

	public d(int volumeControl, int maxVolume, int currentVolume) {
		provider = new VolumeProvider(volumeControl, maxVolume, currentVolume) {
			@Override
			public void onAdjustVolume(int direction) {
				b(direction);
			}

			@Override
			public void onSetVolumeTo(int volume) {
				c(volume);
			}
		};
	}

	/** Adjusts the volume by a direction. */
	public void b(int direction) {
	}

	/** Sets the volume to a value. */
	public void c(int volume) {
	}

	/** The current volume. */
	public final int a() {
		return provider.getCurrentVolume();
	}

	/** Sets the current volume and tells the callback. */
	public final void a(int volume) {
		provider.setCurrentVolume(volume);
		if (callback != null) {
			callback.a(this);
		}
	}

	/** The maximum volume. */
	public final int c() {
		return provider.getMaxVolume();
	}

	/** Sets the callback. */
	public void a(a callback) {
		this.callback = callback;
	}

	/** Told when the current volume changes. */
	public static abstract class a {
		public abstract void a(d provider);
	}
}
