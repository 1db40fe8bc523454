// Stand-in for the support library's VolumeProviderCompat: holds a framework
// android.media.VolumeProvider whose adjust and set-to calls come back to onAdjustVolume and
// onSetVolumeTo.
package android.support.v4.media;

import android.media.VolumeProvider;

public abstract class VolumeProviderCompat {
	public static final int VOLUME_CONTROL_RELATIVE = VolumeProvider.VOLUME_CONTROL_RELATIVE;

	private final VolumeProvider provider;
	private Callback callback;

	public VolumeProviderCompat(int volumeControl, int maxVolume, int currentVolume) {
		provider = new VolumeProvider(volumeControl, maxVolume, currentVolume) {
			@Override
			public void onAdjustVolume(int direction) {
				onAdjustVolume(direction);
			}

			@Override
			public void onSetVolumeTo(int volume) {
				onSetVolumeTo(volume);
			}
		};
	}

	public void onAdjustVolume(int direction) {
	}

	public void onSetVolumeTo(int volume) {
	}

	public final int getCurrentVolume() {
		return provider.getCurrentVolume();
	}

	/** Sets the current volume and tells the callback. */
	public final void setCurrentVolume(int volume) {
		provider.setCurrentVolume(volume);
		if (callback != null) {
			callback.onVolumeChanged(this);
		}
	}

	public final int getMaxVolume() {
		return provider.getMaxVolume();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/** Told when the current volume changes. */
	public static abstract class Callback {
		public abstract void onVolumeChanged(VolumeProviderCompat provider);
	}
}
