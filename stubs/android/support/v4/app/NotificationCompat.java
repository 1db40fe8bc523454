// Stand-in for the later support library's NotificationCompat, which takes the place of support-v4
// r7's own (it has no actions or styles): the Builder, the Action and the styles that
// MediaNotifier and MainActivity use, handed on to android.app.Notification.Builder,
// Notification.Action and the framework Notification styles.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setVisibility(int visibility) {
			builder.setVisibility(visibility);
			return this;
		}

		public Builder setCategory(String category) {
			builder.setCategory(category);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setContent(RemoteViews views) {
			builder.setContent(views);
			return this;
		}

		public Builder setNumber(int number) {
			builder.setNumber(number);
			return this;
		}

		public Builder addAction(Action action) {
			builder.addAction(action.action);
			return this;
		}

		public Builder setStyle(Style style) {
			// A null style throws a NullPointerException here, while the support Builder accepts
			// null and clears the style.
			builder.setStyle(style.style());
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class Action {
		private final Notification.Action action;

		/**
		 * The constructor is private, so an Action comes only from Action.Builder, unlike the
		 * support class, which also has a public constructor taking icon, title and intent.
		 */
		private Action(Notification.Action action) {
			this.action = action;
		}

		public static class Builder {
			private final Notification.Action.Builder builder;

			public Builder(int icon, CharSequence title, PendingIntent intent) {
				builder = new Notification.Action.Builder(icon, title, intent);
			}

			public Action build() {
				return new Action(builder.build());
			}
		}
	}

	/** Base of the styles: each one wraps a framework Notification.Style. */
	public static abstract class Style {
		abstract Notification.Style style();
	}

	public static class BigPictureStyle extends Style {
		private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		public BigPictureStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence summary) {
			style.setSummaryText(summary);
			return this;
		}

		public BigPictureStyle bigPicture(Bitmap picture) {
			style.bigPicture(picture);
			return this;
		}

		@Override
		Notification.Style style() {
			return style;
		}
	}

	public static class BigTextStyle extends Style {
		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}

		@Override
		Notification.Style style() {
			return style;
		}
	}

	public static class InboxStyle extends Style {
		private final Notification.InboxStyle style = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			style.addLine(line);
			return this;
		}

		@Override
		Notification.Style style() {
			return style;
		}
	}
}
