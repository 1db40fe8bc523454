/*
 * Sends the broadcasts and service starts that the app's receivers handle (SMS, MMS push, phone
 * state, boot, media keys and the voice-watch alarm). It checks the intents they pass on and the
 * state they store. Helpers build raw SMS and MMS PDUs, shift the default time zone so the clock
 * reads a chosen minute, read the next AlarmManager alarm, and start VoiceWatchService with an
 * "act". Most checks go through AppTestBase's started(), which drops the intents it passes over,
 * so each test reads its services in the order they were started. restoreZone puts back the
 * default zone after every test.
 */
package com.alredex.clipsmsgreaderplus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.alredex.clipsmsgreaderplus.activity.MainActivity;
import com.alredex.clipsmsgreaderplus.media.MediaButtonMonitorService;
import com.alredex.clipsmsgreaderplus.media.MediaPlayerService;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.clipsmsgreaderplus.svcrcv.VoiceWatchReceiver;
import com.alredex.clipsmsgreaderplus.svcrcv.VoiceWatchService;
import com.alredex.common.util.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AppTestBase {
	/**
	 * Captured when the test instance is created, before any test shifts the zone, so restoreZone
	 * can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Joins the arguments into one array: each String as its UTF-8 octets and each Integer as one
	 * octet, of which only the low eight bits are written.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				byte[] text = ((String) part).getBytes(StandardCharsets.UTF_8);
				out.write(text, 0, text.length);
			} else {
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	/** A GSM SMS-DELIVER PDU with an international sender and a UCS-2 body. */
	private static byte[] smsPdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		// The address length counts digits, not octets: 12 for "821012345678".
		out.write(from.length());
		out.write(0x91);
		// Digits are packed two to an octet, the first in the low nibble, so "82" becomes 0x28; an
		// odd count fills the last high nibble with 0xF.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (from.charAt(i) - '0'));
		}
		out.write(0);
		out.write(0x08);
		out.write(new byte[] {0x62, 0x10, 0x21, 0x21, 0x43, 0x00, 0x00}, 0, 7);
		// The body is UTF-16BE with its length given in octets: "See you " is 8 characters, so 16.
		// The single length octet allows at most 127 characters.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** Sets the zone so that the clock now reads the given minute. */
	private static void clockAtMinute(int minute) throws InterruptedException {
		// Reads the minute in GMT and shifts it by whole minutes. Within five seconds of the next
		// minute it waits, so the minute read does not roll over before the caller uses it.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		if (now.get(Calendar.SECOND) > 55) {
			Thread.sleep(5000);
			now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}
		// Example: target minute 0 at GMT minute 47 gives ((0 - 47) % 60 + 60) % 60 = 13, so
		// GMT+00:13 turns 47 into 0; the second modulo keeps a negative difference within 0 to 59.
		int offset = ((minute - now.get(Calendar.MINUTE)) % 60 + 60) % 60;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+00:%02d", offset)));
	}

	private Calendar nextAlarm() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The calendar uses the current default zone, so its minute matches the zone that
		// clockAtMinute set.
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		return at;
	}

	private void startVoiceWatch(String act) {
		// Runs onCreate and then onStartCommand with the intent carrying "act".
		Robolectric.buildService(VoiceWatchService.class, new Intent(app, VoiceWatchService.class).putExtra("act", act))
				.create().startCommand(0, 1);
	}

	@Test
	public void anSmsReachesTheServiceAndIsStoredAsTheLastMessage() {
		startReader();
		// The body is split over two PDUs with the same international sender; the receiver joins
		// the bodies in order and puts "+" before the number.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {smsPdu("821012345678", "See you "), smsPdu("821012345678", "at six")}));
		idle(0);
		Intent sms = started(ClipsMsgReaderService.class);
		assertEquals(22, sms.getIntExtra("type", 0));
		assertEquals("+821012345678", sms.getStringExtra("name"));
		assertEquals("See you at six", sms.getStringExtra("msg"));
		assertEquals(22, prefs.getInt(AppPrefs.lastMsgTypeKey, 0));
		assertEquals("+821012345678", prefs.getString(AppPrefs.lastMsgSenderKey, ""));
		assertEquals("See you at six", prefs.getString(AppPrefs.lastMsgMsgKey, ""));
	}

	@Test
	public void anMmsNotificationReachesTheServiceWithItsSender() {
		startReader();
		// The 0x89 sender field has length 25: the 0x80 marker, the 23-character address and its
		// 0, and ReceiverMMS cuts the address at "/TYPE=". The 0x96 subject has length 7: a
		// one-octet charset (0xEA, not below 0x80), "Photo" and its 0. ReceiverMMS skips every
		// other field in one of three ways: as a single octet of 0x80 or more, as a text, or as a
		// length followed by that many octets.
		byte[] pdu = bytes(0x8C, 0x82, 0x98, "T1", 0, 0x8D, 0x92,
				0x89, 25, 0x80, "+821012345678/TYPE=PLMN", 0,
				0x96, 7, 0xEA, "Photo", 0, 0x8A, 0x80, 0x8E, 2, 0x10, 0,
				0x88, 5, 0x81, 3, 1, 0x51, 0x80, 0x83, "http://mmsc/x", 0);
		app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
				.setType("application/vnd.wap.mms-message").putExtra("data", pdu));
		idle(0);
		Intent mms = started(ClipsMsgReaderService.class);
		// Type 23 is also stored as the last message type, as an SMS's type 22 is.
		assertEquals(23, mms.getIntExtra("type", 0));
		assertEquals("+821012345678", mms.getStringExtra("name"));
		assertEquals("Photo", mms.getStringExtra("msg"));
		assertEquals(23, prefs.getInt(AppPrefs.lastMsgTypeKey, 0));
	}

	@Test
	public void callsAnnounceTheCallerMissedCallsAndSkippedMessages() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		ClipsMsgReaderService service = startReader();
		// The phone-state broadcast is sent and run before any setCallState, and after that each
		// state change below starts the reader at once, with no further idling.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle(0);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
		Intent caller = started(ClipsMsgReaderService.class);
		assertEquals(21, caller.getIntExtra("type", 0));
		assertEquals("01012345678", caller.getStringExtra("name"));
		assertEquals(app.getString(R.string.in_call_msg), caller.getStringExtra("msg"));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Going idle after an unanswered ring reports a missed call, whose text begins with
		// missed_call_msg.
		assertTrue(started(ClipsMsgReaderService.class).getStringExtra("msg").startsWith(app.getString(R.string.missed_call_msg)));

		// With ttsOnCallKey off, a message that arrives during an answered call is not spoken.
		prefs.putBoolean(AppPrefs.ttsOnCallKey, false);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "01012345678");
		assertNull(speak(service, message(22, "Kim", "hello")));
		// Drops the starts queued by this ring and pick-up, so the next one read is sent on
		// hang-up and reports one skipped message as "1 " followed by skipped_msg.
		clearStarted();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("1 " + app.getString(R.string.skipped_msg), started(ClipsMsgReaderService.class).getStringExtra("msg"));
	}

	@Test
	public void setonSetsTheNextAlarmAtTheMarkTheOptionsPick() throws Exception {
		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		prefs.putBoolean(AppPrefs.clockAlertEvr15MinKey, true);
		// At minute 10 with the 15-minute option, the next mark is minute 15 at second 0, at most
		// five minutes ahead.
		clockAtMinute(10);
		startVoiceWatch("seton");
		assertEquals(15, nextAlarm().get(Calendar.MINUTE));
		assertEquals(0, nextAlarm().get(Calendar.SECOND));
		assertTrue(nextAlarm().getTimeInMillis() - System.currentTimeMillis() <= 5 * 60 * 1000);

		prefs.putBoolean(AppPrefs.clockAlertEvr15MinKey, false);
		// With only the 30-minute option set, the mark after minute 10 becomes minute 30.
		prefs.putBoolean(AppPrefs.clockAlertEvr30MinKey, true);
		startVoiceWatch("seton");
		assertEquals(30, nextAlarm().get(Calendar.MINUTE));
	}

	@Test
	public void ringOnTheMarkRingsTheBellThenSpeaksTheTime() throws Exception {
		ClipsMsgReaderService service = startReader();
		// A broadcast addressed to VoiceWatchReceiver, sent while the service key is on, starts
		// VoiceWatchService with "ring".
		app.sendBroadcast(new Intent(app, VoiceWatchReceiver.class));
		idle(0);
		assertEquals("ring", started(VoiceWatchService.class).getStringExtra("act"));

		clockAtMinute(0);
		// At minute 0, "ring" sends the reader type 1 with the hour said in words.
		startVoiceWatch("ring");
		Intent time = started(ClipsMsgReaderService.class);
		assertEquals(1, time.getIntExtra("type", 0));
		// Calendar.HOUR is 0 at noon and at midnight, and the expected text then uses
		// clockalert_12; other hours use clockalert_1 to clockalert_11.
		int hour = Calendar.getInstance().get(Calendar.HOUR);
		String word = app.getString(app.getResources().getIdentifier("clockalert_" + (hour == 0 ? 12 : hour), "string", app.getPackageName()));
		String text = app.getString(R.string.clockalarm_start) + " " + word + " " + app.getString(R.string.clockalarm_hourend);
		assertEquals(text, time.getStringExtra("msg"));
		// The next alarm is at minute 0 of the following hour, more than 59 minutes away.
		assertEquals(0, nextAlarm().get(Calendar.MINUTE));
		assertTrue(nextAlarm().getTimeInMillis() - System.currentTimeMillis() > 59 * 60 * 1000);

		// Every media source reports a duration of 1000 ms, so the bell plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource bell) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		service.onStartCommand(time, 0, 2);
		// At 900 ms the bell is still playing and nothing has been spoken; after two more seconds
		// the time has been spoken.
		idle(900);
		assertNull(shadowOf(service.tts).getLastSpokenText());
		idle(2000);
		assertEquals(text, shadowOf(service.tts).getLastSpokenText());

		// With the service key off, the same broadcast starts nothing.
		prefs.putBoolean(AppPrefs.serviceEnabledKey, false);
		app.sendBroadcast(new Intent(app, VoiceWatchReceiver.class));
		idle(0);
		assertNull(started(VoiceWatchService.class));
	}

	@Test
	public void bootStartsTheServicesOnlyWhenEnabled() {
		// With the key off, boot starts no service at all; this is checked on the raw queue rather
		// than through started().
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertNull(shadowOf(app).getNextStartedService());
		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		Intent boot = started(ClipsMsgReaderService.class);
		assertNotNull(started(MediaPlayerService.class));
		assertNotNull(started(MediaButtonMonitorService.class));
		// Delivering the boot intent to a running reader leaves slot 0 empty.
		speak(startReader(), boot);
		assertNull(AppPrefs.getSavedMsg(app, 0));
	}

	/** One press: a key-down and a key-up broadcast. */
	private void mediaKey(int keyCode) {
		// Both halves are sent so the tests can check that one press gives one start, not two.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		}
		idle(0);
	}

	@Test
	public void mediaButtonsStartTheVoiceTestAndStepTheMessages() {
		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
		// The second started() returning null shows that the key-down and key-up pair started the
		// voice test only once.
		assertEquals("test", started(VoiceWatchService.class).getStringExtra("act"));
		assertNull(started(VoiceWatchService.class));
		mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		// NEXT asks the reader for rtype 1 and PREVIOUS asks for -1, the values the reader uses to
		// step through saved messages.
		assertEquals(1, started(ClipsMsgReaderService.class).getIntExtra("rtype", 0));
		mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(-1, started(ClipsMsgReaderService.class).getIntExtra("rtype", 0));
		assertNull(started(ClipsMsgReaderService.class));

		// the monitor keeps the player that takes the receiver setting, and lets go when stopped
		ServiceController<MediaButtonMonitorService> monitor = Robolectric.buildService(MediaButtonMonitorService.class).create();
		Uri setting = Settings.System.getUriFor("media_button_receiver");
		// A change arrives first while the setting is empty; only the later change carrying a
		// receiver name is stored as last_media_button_receiver in the default shared preferences.
		app.getContentResolver().notifyChange(setting, null);
		idle(0);
		Settings.System.putString(app.getContentResolver(), "media_button_receiver", "com.player/.Receiver");
		app.getContentResolver().notifyChange(setting, null);
		idle(0);
		assertEquals("com.player/.Receiver", PreferenceManager.getDefaultSharedPreferences(app).getString("last_media_button_receiver", null));
		monitor.destroy();
		// After destroy, no observer remains on the setting's URI.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(setting).isEmpty());
	}

	@Test
	public void theMediaSessionTurnsAPlayKeyIntoTheVoiceTest() {
		// mediaSession is static and outlives a test, so it is cleared here to make this service
		// create its own session.
		ReflectionHelpers.setStaticField(MediaPlayerService.class, "mediaSession", null);
		ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 1);
		MediaSessionCompat session = ReflectionHelpers.getStaticField(MediaPlayerService.class, "mediaSession");
		MediaSession framework = ReflectionHelpers.getField(session, "session");
		// the host hands the headset's key to the session's callback
		MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(framework, "mCallback"), "mCallback");
		callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
		assertEquals("test", started(VoiceWatchService.class).getStringExtra("act"));
		// After the play key, the session reports STATE_PAUSED.
		assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());

		// a key sent to the session's media-button intent reaches the callback too
		service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 2);
		// A start delivered as a media-button intent also starts the voice test. The PendingIntent
		// check below uses FLAG_NO_CREATE, which returns null unless a matching one already
		// exists.
		assertEquals("test", started(VoiceWatchService.class).getStringExtra("act"));
		// a tap on the session opens the app
		assertNotNull(PendingIntent.getActivity(app, 11, new Intent(app, MainActivity.class), PendingIntent.FLAG_NO_CREATE));
		// Destroying the service sets the static session back to null.
		service.destroy();
		assertNull(ReflectionHelpers.getStaticField(MediaPlayerService.class, "mediaSession"));
	}
}
