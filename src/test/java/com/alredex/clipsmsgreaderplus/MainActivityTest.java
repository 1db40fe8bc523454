/*
 * Drives MainActivity through Robolectric, starting from AppTestBase's reset state, and checks
 * what each tab's controls write to AppPrefs and which services or activities they start. Each
 * test opens a new activity with launch or showTab and acts through clicks on view ids or menu
 * items. It then reads back preferences, started or stopped service intents, toasts, dialogs and
 * web view URLs. Tests that need a supported headset first pair a device named "NB-K1". The last
 * test also narrows BtDeviceFilter's static name list and puts it back itself.
 */
package com.alredex.clipsmsgreaderplus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alredex.clipsmsgreaderplus.activity.ErrorDialogActivity;
import com.alredex.clipsmsgreaderplus.activity.MainActivity;
import com.alredex.clipsmsgreaderplus.media.MediaButtonMonitorService;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.clipsmsgreaderplus.svcrcv.VoiceWatchService;
import com.alredex.common.util.AppPrefs;
import com.alredex.common.util.Urls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	/**
	 * setup() runs create, start and resume; idle(0) then runs the work those steps posted to the
	 * main looper, so each test sees the settled screen.
	 */
	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		return activity;
	}

	/**
	 * Clicks the tab's view at that position inside the TabLayout, then lets one second of looper
	 * time pass so the page switch has run before the test looks up that tab's views.
	 */
	private MainActivity showTab(int position) {
		MainActivity activity = launch();
		((TabLayout) activity.findViewById(R.id.tabLayout)).getChildAt(position).performClick();
		idle(1000);
		return activity;
	}

	/**
	 * Clicks the view and runs whatever the click posted to the main looper.
	 */
	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	@Test
	public void launchShowsToolbarAndFourTabsAndAsksForPhoneState() {
		MainActivity activity = launch();
		assertEquals(app.getString(R.string.app_name), activity.toolbar.getTitle());
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
		String[] titles = {"Service", "Message", "Clock", "Help"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		}
		assertEquals(4, tabs.getChildCount());
		// The launch asks for READ_PHONE_STATE with request code 100, the same code the result
		// below is delivered with.
		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// a tab switch that lands leaves a later swipe alone
		activity.selectTab(2);
		idle(1000);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The one-second idle above lets the tab switch land before the pager moves, so this check
		// covers a later change rather than a race with the first.
		pager.setCurrentItem(1);
		idle(1000);
		assertEquals(1, pager.getCurrentItem());

		// an interrupted request delivers no results and counts as a refusal
		activity.onRequestPermissionsResult(100, new String[0], new int[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serviceToggleStartsAndStopsTheServicesWithASupportedDevice() {
		// NB-K1 is a name the app accepts as a supported device; without it the toggle takes the
		// error path tested next.
		pairDevice("NB-K1");
		MainActivity activity = launch();
		click(activity, R.id.tb_service_enable);
		assertTrue(prefs.getBoolean(AppPrefs.serviceEnabledKey, false));
		// started() drops every intent it passes over, so these two checks hold only when the
		// reader's start, with type 77, is queued before the monitor's.
		assertEquals(77, started(ClipsMsgReaderService.class).getIntExtra("type", 0));
		assertTrue(started(MediaButtonMonitorService.class) != null);

		click(activity, R.id.tb_service_enable);
		assertFalse(prefs.getBoolean(AppPrefs.serviceEnabledKey, true));
		// The second click stops the reader and then the monitor, and getNextStoppedService
		// returns them in that order.
		assertEquals(ClipsMsgReaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MediaButtonMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void serviceToggleWithoutASupportedDeviceShowsTheError() {
		// A paired name the app does not accept sends the toggle to ErrorDialogActivity with
		// BT_ERROR 4 and leaves the button unchecked.
		pairDevice("Some Speaker");
		MainActivity activity = launch();
		click(activity, R.id.tb_service_enable);
		Intent error = shadowOf(activity).getNextStartedActivity();
		assertEquals(ErrorDialogActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(4, error.getIntExtra("BT_ERROR", 0));
		assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.tb_service_enable)).isChecked());
		assertNull(started(ClipsMsgReaderService.class));

		// Building the error activity from that same intent shows that it finishes at once and
		// reports the problem through a toast.
		assertTrue(Robolectric.buildActivity(ErrorDialogActivity.class, error).setup().get().isFinishing());
		assertEquals(app.getString(R.string.error_bt_not_supportrd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionBoxAndSpeedDialogSaveTheirKeys() {
		MainActivity activity = launch();
		click(activity, R.id.cb_tts_onmusic);
		// The getBoolean default of true makes this fail if the click wrote nothing, so the box
		// must have stored false.
		assertFalse(prefs.getBoolean(AppPrefs.ttsOnMusicKey, true));

		click(activity, R.id.tts_speed_set);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(4);
		// Cancel after picking item 4 keeps speed 2; since 2 is also getInt's default, this holds
		// whether cancel wrote 2 or wrote nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(2, prefs.getInt(AppPrefs.ttsSpeedKey, 2));

		click(activity, R.id.tts_speed_set);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(4);
		// OK after the same pick stores 4, the index of the clicked item.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(4, prefs.getInt(AppPrefs.ttsSpeedKey, 2));
	}

	@Test
	public void messageTabSavesSourcesAndReplaysTheLastMessage() {
		pairDevice("NB-K1");
		MainActivity activity = showTab(1);
		click(activity, R.id.cb_read_sns_kakaotalk);
		assertTrue(prefs.getBoolean(AppPrefs.readKakaoTalkKey, false));

		// With the service key still off, the replay button only shows a toast and starts nothing.
		click(activity, R.id.btn_testreadsms);
		assertEquals(app.getString(R.string.error_enable_service), ShadowToast.getTextOfLatestToast());
		assertNull(started(ClipsMsgReaderService.class));

		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		prefs.putInt(AppPrefs.lastMsgTypeKey, 22);
		prefs.putString(AppPrefs.lastMsgSenderKey, "1234");
		prefs.putString(AppPrefs.lastMsgMsgKey, "see you");
		click(activity, R.id.btn_testreadsms);
		Intent replay = started(ClipsMsgReaderService.class);
		assertEquals(22, replay.getIntExtra("type", 0));
		// The stored sender "1234" comes back with two spaces before each digit, while the type
		// and the body pass through unchanged.
		assertEquals("  1  2  3  4", replay.getStringExtra("name"));
		assertEquals("see you", replay.getStringExtra("msg"));
	}

	@Test
	public void clockTabUpdatesTheAlarmAndTestsTheVoice() {
		pairDevice("NB-K1");
		MainActivity activity = showTab(2);
		click(activity, R.id.cb_clockalert_15min);
		assertTrue(prefs.getBoolean(AppPrefs.clockAlertEvr15MinKey, false));
		// Checking the 15-minute box asks VoiceWatchService for "seton" before this test has set
		// the service key.
		assertEquals("seton", started(VoiceWatchService.class).getStringExtra("act"));

		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		click(activity, R.id.btn_alarmclocktest);
		assertEquals("test", started(VoiceWatchService.class).getStringExtra("act"));
	}

	@Test
	public void helpTabLoadsEachPage() {
		MainActivity activity = showTab(3);
		WebView web = (WebView) activity.findViewById(R.id.webView);
		// The help tab loads nlsHelpUrl first; the loop later returns to it through
		// help_app_setting, reached from another page, so the last check still reflects a click.
		assertEquals(Urls.nlsHelpUrl, shadowOf(web).getLastLoadedUrl());
		int[] buttons = {R.id.help_manual, R.id.help_faq, R.id.help_register, R.id.help_app_setting};
		String[] pages = {Urls.manualUrl, Urls.faqUrl, Urls.feedbackFormUrlAlias2, Urls.nlsHelpUrl};
		for (int i = 0; i < buttons.length; i++) {
			click(activity, buttons[i]);
			assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void menuDeletesMessagesAndStoresTheNotificationStyle() {
		// Slot 0 is filled in the saved form: type, sender and body joined by "##@@@##".
		AppPrefs.putMsgString(app, "PREF_SAVED_MSG_0", "22##@@@##Kim##@@@##hello");
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_del_msg);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The delete item asks first; here the dialog's positive button confirms, and slot 0 is
		// then empty.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertNull(AppPrefs.getSavedMsg(app, 0));

		shadowOf(activity).clickMenuItem(R.id.menu_noti_big);
		// The big style is stored as 1 and the normal one as 0.
		assertEquals(1, AppPrefs.getNotiStyle(app));
		shadowOf(activity).clickMenuItem(R.id.menu_noti_normal);
		assertEquals(0, AppPrefs.getNotiStyle(app));
	}

	@Test
	public void anExactNameDeviceHidesTheBandAndCalendarOptions() {
		// pairedDeviceNames is static and AppTestBase does not reset it, so the test saves the
		// list and restores it in finally, even if an assertion fails.
		String[] names = BtDeviceFilter.pairedDeviceNames;
		BtDeviceFilter.pairedDeviceNames = new String[] {"NB-K1"};
		try {
			pairDevice("NB-K1");
			MainActivity activity = showTab(2);
			// With the only listed name matching the paired device exactly, tab 2 hides the band
			// and calendar option layouts.
			assertEquals(View.GONE, activity.findViewById(R.id.sns_band_layout).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.cal_alarm_layout).getVisibility());
		} finally {
			BtDeviceFilter.pairedDeviceNames = names;
		}
	}
}
