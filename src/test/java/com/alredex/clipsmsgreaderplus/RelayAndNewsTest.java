/*
 * Robolectric tests on AppTestBase helpers that follow input into the app. A posted notification
 * and an accessibility event must each start ClipsMsgReaderService with type 30. An A2DP connect
 * must start the intro speech, and a disconnect must pause music. RSS text must come out of
 * RssFeed as items and out of MediaNotifier.NewsLoadTask as a notification's text lines. The news
 * test serves its feed from a local HttpServer and polls for the result, then makes AsyncTask only
 * collect its work so the loads started by the news-source dialog can be counted.
 */
package com.alredex.clipsmsgreaderplus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.alredex.clipsmsgreaderplus.accessibility.ClipsAccessibilityService;
import com.alredex.clipsmsgreaderplus.media.MediaNotifier;
import com.alredex.clipsmsgreaderplus.news.NewsSource;
import com.alredex.clipsmsgreaderplus.news.RssFeed;
import com.alredex.clipsmsgreaderplus.nls.NLService;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.common.util.AppPrefs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RelayAndNewsTest extends AppTestBase {

	/**
	 * Wraps a notification built from the given title and text in a StatusBarNotification for pkg,
	 * with id 1, no tag, uid 10001, initial pid 0 and post time 0; the title stays a CharSequence
	 * so a styled title reaches the listener with its spans.
	 */
	private static StatusBarNotification posted(String pkg, CharSequence title, String text) {
		Notification notification = new Notification.Builder(org.robolectric.RuntimeEnvironment.getApplication())
				.setContentTitle(title).setContentText(text).build();
		return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, notification, Process.myUserHandle(), null, 0L);
	}

	@Test
	public void theListenerRelaysListedMessengersOnly() {
		NLService listener = Robolectric.buildService(NLService.class).create().get();
		listener.onNotificationPosted(posted("com.kakao.talk", "Kim", "hello"));
		Intent relayed = started(ClipsMsgReaderService.class);
		// Type 30 is the code the relay uses here; RulesTest words the same code with the
		// KakaoTalk received phrase.
		assertEquals(30, relayed.getIntExtra("type", 0));
		assertEquals("Kim", relayed.getStringExtra("name"));
		assertEquals("hello", relayed.getStringExtra("msg"));
		listener.onNotificationPosted(posted("com.example.game", "Win", "now"));
		// A package outside the relayed list must start nothing, so the helper gives null.
		assertNull(started(ClipsMsgReaderService.class));
		SpannableString styled = new SpannableString("Lee");
		styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
		// The bold span makes the title a SpannableString; the relay must still send the name as a
		// String extra, because getStringExtra returns null for a non-String value.
		listener.onNotificationPosted(posted("com.kakao.talk", styled, "hi"));
		assertEquals("Lee", started(ClipsMsgReaderService.class).getStringExtra("name"));
	}

	private static AccessibilityEvent kakaoEvent(String text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName("com.kakao.talk");
		// The class name marks the event as coming from a notification; its text is one line in
		// sender: message form.
		event.setClassName(Notification.class.getName());
		event.getText().add(text);
		return event;
	}

	@Test
	public void accessibilityStoresAndRelaysKakaoTalkAndDropsAFollowUp() {
		ClipsAccessibilityService service = Robolectric.buildService(ClipsAccessibilityService.class).create().get();
		// Robolectric's create only runs onCreate, so the connect callback is called by hand
		// before any event.
		service.onServiceConnected();
		service.onAccessibilityEvent(kakaoEvent("Kim: hello"));
		Intent relayed = started(ClipsMsgReaderService.class);
		assertEquals(30, relayed.getIntExtra("type", 0));
		assertEquals("Kim", relayed.getStringExtra("name"));
		// Splitting at the colon keeps the space after it, so the message is " hello".
		assertEquals(" hello", relayed.getStringExtra("msg"));
		assertEquals("Kim", prefs.getString(AppPrefs.lastMsgSenderKey, ""));
		// The next event, whose text has no sender before a colon, must start nothing.
		service.onAccessibilityEvent(kakaoEvent("1 new message"));
		assertNull(started(ClipsMsgReaderService.class));
	}

	@Test
	public void a2dpConnectionSpeaksTheIntroAndItsLossPausesMusic() {
		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		BluetoothDevice device = pairDevice("NB-S3");
		Robolectric.buildService(ClipsMsgReaderService.class).create();
		// Drops whatever creating the service started, so the next started() call sees only the
		// intent caused by the A2DP change.
		clearStarted();
		a2dpState(device, BluetoothA2dp.STATE_CONNECTED);
		Intent intro = started(ClipsMsgReaderService.class);
		// Type 88 carries the intro text; the notification is then looked up by an id equal to the
		// nb_k1_64 drawable resource.
		assertEquals(88, intro.getIntExtra("type", 0));
		assertEquals(app.getString(R.string.intro_msg), intro.getStringExtra("msg"));
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.drawable.nb_k1_64) != null);

		a2dpState(device, BluetoothA2dp.STATE_DISCONNECTED);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// On disconnect the first dispatched media key must be a pause and the last broadcast must
		// carry the command pause.
		assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
		Intent pause = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("pause", pause.getStringExtra("command"));
	}

	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
			+ "<link>http://feed</link><description>All news</description>%s</channel></rss>";

	private static String rss(int items) {
		StringBuilder body = new StringBuilder();
		for (int i = 1; i <= items; i++) {
			body.append("<item><title>Headline ").append(i).append("</title><link>http://feed/").append(i)
					.append("</link><description>&lt;b&gt;Story&lt;/b&gt; ").append(i)
					.append("</description><pubDate>Sat, 12 Dec 2026</pubDate></item>");
		}
		return String.format(RSS, body);
	}

	@Test
	public void rssFeedReadsTitleLinkAndPlainDescription() throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(rss(3)));
		RssFeed feed = new RssFeed();
		feed.parse(parser);
		assertTrue(feed.loaded);
		// Items are read through static methods of RssFeed, so they live in class-wide state
		// rather than in the feed object.
		assertEquals(3, RssFeed.getItemCount());
		assertEquals("Headline 1", RssFeed.getItems().get(0).getTitle());
		RssFeed.RssItem last = RssFeed.getItems().get(RssFeed.getItemCount() - 1);
		assertEquals("Headline 3", last.getTitle());
		assertEquals("http://feed/3", last.getLink());
		// The <b> tags are gone, so RssFeed must strip markup from descriptions.
		assertEquals("Story 3", last.getDescription());
	}

	@Test
	public void theNewsTaskPostsTheHeadlinesAndTheSourceDialogSavesItsChoice() throws Exception {
		NewsSource.enabled = true;
		AppPrefs.setNotiStyle(app, 1);
		// Port 0 lets the system pick a free port, read back through getAddress().getPort() when
		// the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rss", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = rss(6).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		try {
			new MediaNotifier.NewsLoadTask(app).execute(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/rss", null, null});
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification news = null;
			// The download runs off the test thread, so this polls at most 100 times, 50 ms apart,
			// about 5 s; if nothing is posted the next line fails with a NullPointerException.
			for (int i = 0; i < 100 && news == null; i++) {
				Thread.sleep(50);
				idle(0);
				news = shadowOf(manager).getNotification(R.drawable.nb_k1_64);
			}
			CharSequence[] lines = news.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			// Six items are served but four lines are expected, each a title prefixed by a dash.
			assertEquals(4, lines.length);
			assertTrue(Arrays.asList(lines).contains("-Headline 3"));
		} finally {
			server.stop(0);
		}

		final List<Runnable> loads = new ArrayList<Runnable>();
		// From here AsyncTask work is only collected, never run, so each load the dialog starts
		// can be counted.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable load) {
				loads.add(load);
			}
		});
		NewsSource.showNewsSourceDialog(app);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Index 2 is chosen; OK then saves it and starts exactly one load.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(2, AppPrefs.getSavedNewsIndex(app));
		assertEquals(1, loads.size());

		// OK with no item tapped keeps the saved feed
		NewsSource.saveNewsIndex(app, 4);
		NewsSource.showNewsSourceDialog(app);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(4, AppPrefs.getSavedNewsIndex(app));
		// The count is still 1: confirming without a choice starts no new load.
		assertEquals(1, loads.size());
	}
}
