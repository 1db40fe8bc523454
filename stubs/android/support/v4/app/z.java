// Stand-in for the support library's NotificationCompat (obfuscated as z): the builder (d), the
// action (a) and the styles (p, b, c, f) that MediaNotifier and MainActivity use, handed on to
// android.app.Notification.Builder, Notification.Action and the framework Notification styles.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class z {

	/** The notification builder. */
	public static class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		/** Content title. */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Content text. */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Ticker text. */
		public d c(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		/** Small icon. */
		public d a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Auto-cancel. */
		public d a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** Visibility. */
		public d c(int visibility) {
			builder.setVisibility(visibility);
			return this;
		}

		/** Category. */
		public d a(String category) {
			builder.setCategory(category);
			return this;
		}

		/** Large icon. */
		public d a(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		/** Content intent. */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Content view. */
		public d a(RemoteViews views) {
			builder.setContent(views);
			return this;
		}

		/** Number. */
		public d b(int number) {
			builder.setNumber(number);
			return this;
		}

		/** Adds an action. */
		public d a(a action) {
			builder.addAction(action.action);
			return this;
		}

		/** Sets the style. */
		public d a(p style) {
			builder.setStyle(style.style());
			return this;
		}

		/** Builds the notification. */
		public Notification a() {
			return builder.build();
		}
	}

	/** A notification action. */
	public static class a {
		private final Notification.Action action;

		private a(Notification.Action action) {
			this.action = action;
		}

		/** The action builder. */
		public static class a_2 {
			private final Notification.Action.Builder builder;

			public a_2(int icon, CharSequence title, PendingIntent intent) {
				builder = new Notification.Action.Builder(icon, title, intent);
			}

			/** Builds the action. */
			public a a() {
				return new a(builder.build());
			}
		}
	}

	/** Base of the styles: each one wraps a framework Notification.Style. */
	public static abstract class p {
		abstract Notification.Style style();
	}

	/** Big-picture style. */
	public static class b extends p {
		private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		/** Big content title. */
		public b a(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		/** Summary text. */
		public b b(CharSequence summary) {
			style.setSummaryText(summary);
			return this;
		}

		/** Picture. */
		public b a(Bitmap picture) {
			style.bigPicture(picture);
			return this;
		}

		@Override
		Notification.Style style() {
			return style;
		}
	}

	/** Big-text style. */
	public static class c extends p {
		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		/** Big content title. */
		public c a(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		/** Big text. */
		public c b(CharSequence text) {
			style.bigText(text);
			return this;
		}

		@Override
		Notification.Style style() {
			return style;
		}
	}

	/** Inbox style. */
	public static class f extends p {
		private final Notification.InboxStyle style = new Notification.InboxStyle();

		/** Big content title. */
		public f a(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		/** Adds a line. */
		public f b(CharSequence line) {
			style.addLine(line);
			return this;
		}

		@Override
		Notification.Style style() {
			return style;
		}
	}
}
