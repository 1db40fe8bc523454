// Stand-in for appcompat-v7's NotificationCompat: its Builder is the v4 Builder, which hands on
// to android.app.Notification.Builder.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

	public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
