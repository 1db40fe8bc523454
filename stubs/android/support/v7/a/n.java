// Stand-in for appcompat-v7's NotificationCompat (obfuscated as n): its builder a is the v4
// builder z.d, which hands on to android.app.Notification.Builder.
package android.support.v7.a;

import android.content.Context;
import android.support.v4.app.z;

public class n {

	/** The notification builder. */
	public static class a extends z.d {
		public a(Context context) {
			super(context);
		}
	}
}
