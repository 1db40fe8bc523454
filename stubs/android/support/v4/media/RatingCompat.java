// Stand-in for the support library's RatingCompat: wraps a framework android.media.Rating, as
// passed to MediaSessionCompat.Callback's set-rating callback.
package android.support.v4.media;

import android.media.Rating;

public final class RatingCompat {
	private final Rating rating;

	public RatingCompat(Rating rating) {
		this.rating = rating;
	}
}
