/*
 * Runs ClipsMsgReaderService directly, after AppTestBase's startReader has enabled it and
 * connected a supported headset. It checks what the text-to-speech engine says for each intent.
 * said builds the sentence expected for a received message. speak clears the last spoken text,
 * delivers the intent and runs three seconds of looper time. The tests cover speaking and saving,
 * the settings that silence a message, stepping through saved messages, and refreshing the
 * language on a locale change.
 */
package com.alredex.clipsmsgreaderplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.alredex.clipsmsgreaderplus.activity.TtsDialogActivity;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.common.util.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ReaderServiceTest extends AppTestBase {

	/**
	 * The expected speech joins the sender, the type's string and the body with single spaces: for
	 * "Kim" and "hello", "Kim " + the sms_received text + " hello".
	 */
	private String said(int id, String sender, String body) {
		return sender + " " + app.getString(id) + " " + body;
	}

	@Test
	public void aMessageIsSavedCountedAndSpokenAtTheSavedSpeed() {
		// Speed 3 is saved before the service starts and reaches the engine as rate 150 in its
		// private parameter bundle, which is read by reflection below.
		prefs.putInt(AppPrefs.ttsSpeedKey, 3);
		ClipsMsgReaderService service = startReader();
		assertEquals(said(R.string.sms_received, "Kim", "hello"), speak(service, message(22, "Kim", "hello")));
		assertEquals(150, ((Bundle) ReflectionHelpers.getField(service.tts, "mParams")).getInt("rate"));
		// The message is saved in slot 0 as type, sender and body joined by "##@@@##", and the
		// notification posted under the nb_k1_64 id counts 1.
		assertEquals("22##@@@##Kim##@@@##hello", AppPrefs.getSavedMsg(app, 0));
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.drawable.nb_k1_64);
		assertEquals(1, shown.number);

		// two messages a moment apart are each spoken
		service.onStartCommand(message(22, "Lee", "one"), 0, 2);
		// No looper time passes between the two starts; getSpokenTextList keeps every text, so the
		// check shows whether the second message replaced the first.
		idle(0);
		service.onStartCommand(message(22, "Park", "two"), 0, 3);
		idle(3000);
		List<String> spoken = shadowOf(service.tts).getSpokenTextList();
		assertEquals(said(R.string.sms_received, "Lee", "one"), spoken.get(spoken.size() - 2));
		assertEquals(said(R.string.sms_received, "Park", "two"), spoken.get(spoken.size() - 1));

		// a phone without Bluetooth starts and stops the service
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Creating and destroying a second service with Bluetooth unsupported must not throw;
		// nothing else is asserted.
		Robolectric.buildService(ClipsMsgReaderService.class).create().destroy();
	}

	@Test
	public void aMessageIsNotSpokenWhenItsSourceMusicOrSilenceSaySo() {
		ClipsMsgReaderService service = startReader();
		prefs.putBoolean(AppPrefs.readSmsMmsKey, false);
		// speak returns null when nothing was spoken. Each block turns off one reason to speak,
		// and the SMS and music blocks restore their setting before the next block.
		assertNull(speak(service, message(22, "Kim", "hello")));
		prefs.putBoolean(AppPrefs.readSmsMmsKey, true);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		prefs.putBoolean(AppPrefs.ttsOnMusicKey, false);
		assertNull(speak(service, message(22, "Kim", "hello")));
		shadowOf(audio).setIsMusicActive(false);

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		prefs.putBoolean(AppPrefs.ttsOnMuteVibModeKey, false);
		assertNull(speak(service, message(22, "Kim", "hello")));
	}

	@Test
	public void navigationStepsThroughTheSavedMessages() {
		ClipsMsgReaderService service = startReader();
		String none = app.getString(R.string.reply_no_msg);
		// With no saved messages, rtype 0 answers reply_no_msg followed by one space.
		assertEquals(none + " ", speak(service, message(100, null, null).putExtra("rtype", 0)));

		String older = said(R.string.sms_received, "Kim", "hello");
		String newer = said(R.string.sms_received, "Lee", "bye");
		speak(service, message(22, "Kim", "hello"));
		speak(service, message(22, "Lee", "bye"));
		assertEquals(newer, speak(service, message(100, null, null).putExtra("rtype", 0)));
		// rtype 0 replays the newest message and -1 steps to the older one. Another -1 at the
		// oldest repeats it behind reply_last_msg. 1 steps back to the newer one, and another 1 at
		// the newest puts reply_first_msg in front.
		assertEquals(older, speak(service, message(100, null, null).putExtra("rtype", -1)));
		assertEquals(app.getString(R.string.reply_last_msg) + older, speak(service, message(100, null, null).putExtra("rtype", -1)));
		assertEquals(newer, speak(service, message(100, null, null).putExtra("rtype", 1)));
		assertEquals(app.getString(R.string.reply_first_msg) + newer, speak(service, message(100, null, null).putExtra("rtype", 1)));
	}

	@Test
	public void aLocaleChangeRefreshesTheLanguageOrAsksForVoiceData() {
		// Only Korean is added as available, so the switch to KOREA succeeds and the later switch
		// to JAPAN does not.
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		ClipsMsgReaderService service = startReader();
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.KOREA);
			app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
			idle(0);
			// The locale broadcast makes the service start itself with type 120, and the test
			// delivers that intent by hand. The activity queue is emptied first, so the null check
			// covers only this refresh.
			Intent refresh = started(ClipsMsgReaderService.class);
			assertEquals(120, refresh.getIntExtra("type", 0));
			shadowOf(app).clearNextStartedActivities();
			service.onStartCommand(refresh, 0, 2);
			assertEquals(Locale.KOREA, shadowOf(service.tts).getCurrentLanguage());
			assertNull(shadowOf(app).getNextStartedActivity());

			Locale.setDefault(Locale.JAPAN);
			service.onStartCommand(refresh, 0, 3);
			// With JAPAN unavailable, the same refresh opens TtsDialogActivity with TYPE 1, its
			// missing-language message.
			Intent dialog = shadowOf(app).getNextStartedActivity();
			assertEquals(TtsDialogActivity.class.getName(), dialog.getComponent().getClassName());
			assertEquals(1, dialog.getIntExtra("TYPE", 0));
		} finally {
			// The default locale is shared by the whole JVM, so it is put back even when an
			// assertion fails.
			Locale.setDefault(before);
		}
	}
}
