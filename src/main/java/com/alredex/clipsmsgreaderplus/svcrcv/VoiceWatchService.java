/*
 * Speaks the time on a quarter-hour, half-hour or hourly schedule driven by AlarmManager. Each
 * start reloads the settings into the fields and then acts on the "act" extra. "seton" replaces
 * the alarm, "setoff" cancels it, and "test" speaks the time at once. "ring" comes from
 * VoiceWatchReceiver when the alarm fires; it speaks if the minute fits the schedule and books the
 * next alarm. Scheduling and cancelling use one request code and one receiver intent, so only one
 * alarm is pending at a time.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.R;

import java.util.Calendar;
import java.util.Locale;

public class VoiceWatchService extends Service {

	boolean alarmEnabled = false;
	boolean hourAlarm = false;
	boolean halfHourAlarm = false;
	boolean quarterHourAlarm = false;
	boolean announceTime = false;

	/**
	 * Maps 0 to 12 onto clockalert strings and returns null for anything else; announceCurrentTime
	 * passes only 1 to 12.
	 */
	private String getHourLabel(int hour) {
		String labelName = null;

		switch (hour) {
		case 0:
			labelName = getString(R.string.clockalert_0);
			break;
		case 1:
			labelName = getString(R.string.clockalert_1);
			break;
		case 2:
			labelName = getString(R.string.clockalert_2);
			break;
		case 3:
			labelName = getString(R.string.clockalert_3);
			break;
		case 4:
			labelName = getString(R.string.clockalert_4);
			break;
		case 5:
			labelName = getString(R.string.clockalert_5);
			break;
		case 6:
			labelName = getString(R.string.clockalert_6);
			break;
		case 7:
			labelName = getString(R.string.clockalert_7);
			break;
		case 8:
			labelName = getString(R.string.clockalert_8);
			break;
		case 9:
			labelName = getString(R.string.clockalert_9);
			break;
		case 10:
			labelName = getString(R.string.clockalert_10);
			break;
		case 11:
			labelName = getString(R.string.clockalert_11);
			break;
		case 12:
			labelName = getString(R.string.clockalert_12);
			break;
		default:
			labelName = null;
			break;
		}

		return labelName;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Cancel Alarm
	 * 
	 */

	private void cancelAlarm() {

		AppLogger.debug("VoiceWatchService", "setAlarm cancel ");

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, VoiceWatchReceiver.class);
		// Request code 1 and a VoiceWatchReceiver intent match what scheduleAlarm registers, so
		// this PendingIntent identifies that alarm for cancelling.
		PendingIntent sender = PendingIntent.getBroadcast(this, 1, intent, 0);

		am.cancel(sender);
	}

	/**
	 * Set alarm
	 * 
	 */

	private void scheduleAlarm() {

		if (alarmEnabled == false) {
			AppLogger.info("VoiceWatchService", "app is not enabled");
			return;
		}

		AppLogger.debug("VoiceWatchService", "alarm hour " + hourAlarm);
		AppLogger.debug("VoiceWatchService", "alarm 30 " + halfHourAlarm);
		AppLogger.debug("VoiceWatchService", "alarm 15 " + quarterHourAlarm);
		AppLogger.debug("VoiceWatchService", "Curr Time" + announceTime);

		int addHour = 0;
		int targetMinute = 0;

		Calendar calendar = Calendar.getInstance();

		int minuteNow = calendar.get(Calendar.MINUTE);

		// When several intervals are on, quarter-hour wins over half-hour, which wins over hourly.
		// Each branch picks the next boundary after the current minute: with 15-minute alarms,
		// 10:20 gives 10:30 and 10:47 gives 11:00.
		if (quarterHourAlarm == true) {
			// 15 Min Alarm

			if (minuteNow < 15) {
				addHour = 0;
				targetMinute = 15;
			} else if (minuteNow < 30) {
				addHour = 0;
				targetMinute = 30;
			} else if (minuteNow < 45) {
				addHour = 0;
				targetMinute = 45;
			} else {
				addHour = 1;
				targetMinute = 0;
			}

		} else if (halfHourAlarm == true) {

			// 30 Min Alarm

			if (minuteNow < 30) {
				addHour = 0;
				targetMinute = 30;
			} else {
				addHour = 1;
				targetMinute = 0;
			}

		} else if (hourAlarm == true) {

			// 1 Hour Alarm

			addHour = 1;
			targetMinute = 0;

		} else {

			// No interval is enabled, so no alarm is booked and the chain of rings ends here.
			AppLogger.debug("VoiceWatchService", "alarm clock set Error");
			return;

		}

		// Minute is set first, then an hour added, so 10:50 with addHour 1 and targetMinute 0 becomes
		// 11:00; the add rolls over midnight and the day.
		calendar.set(Calendar.MINUTE, targetMinute);
		calendar.add(Calendar.HOUR, addHour);
		// Seconds are zeroed so the alarm fires at the start of the target minute, which the
		// exact-minute check in the ring command depends on.
		calendar.set(Calendar.SECOND, 0);

		AppLogger.debug(
				"VoiceWatchService",
				"next alarm time : " + calendar.get(Calendar.HOUR) + ":"
						+ calendar.get(Calendar.MINUTE));

		AppLogger.debug("VoiceWatchService", "alarmSetNext");

		// new Alarm

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(),
				VoiceWatchReceiver.class);
		PendingIntent pending_intent = PendingIntent.getBroadcast(
				getApplicationContext(), 1, intent, 0);

		// RTC_WAKEUP fires on wall-clock time and wakes the device; the alarm fires once, so each
		// ring must call scheduleAlarm again.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), pending_intent);
	}
	
	
	
	
	

	private void announceCurrentTime() {

		Calendar today = Calendar.getInstance();


		// HOUR is the 12-hour field, 0 to 11, so midnight and noon read 0 and are turned into 12
		// below.
		int todayHour = today.get(Calendar.HOUR);
		int todayMin = today.get(Calendar.MINUTE);


		AppLogger.debug("VoiceWatchService", Locale.getDefault().toString());


		if (todayHour == 0)
		{
			todayHour=12;
		}

		String msg = null;

		// On the hour the text is start, hour label and hourend; at 3:25 it is start, the label
		// for 3, the hour text, 25, the min text and end.
		if (todayMin == 0) {
			msg = getResources().getString(R.string.clockalarm_start) + " "
					+ getHourLabel(todayHour) + " "
					+ getResources().getString( R.string.clockalarm_hourend);

		} else {
			msg = getResources().getString( R.string.clockalarm_start) + " "
					+ getHourLabel(todayHour)
					+ getString(R.string.clockalarm_hour) + " " + todayMin
					+ getString(R.string.clockalarm_min) + " "
					+ getResources().getString( R.string.clockalarm_end);

		}

		AppLogger.debug("VoiceWatchService", "TTS Msg:" + msg);

		if (Locale.getDefault().equals(Locale.KOREA) == true) {
		}

		Intent mainintent = new Intent(this, ClipsMsgReaderService.class);

		mainintent.putExtra("type", 1);
		mainintent.putExtra("isTest", true);

		mainintent.putExtra("name", "");
		mainintent.putExtra("msg", msg);

		startService(mainintent);

	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppLogger.debug("VoiceWatchService", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.debug("VoiceWatchService", "onStartCommand");

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		AppLogger.debug("VoiceWatchService", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) {

		super.onStart(intent, startid);

		AppLogger.debug("VoiceWatchService", "onStart");

		AppPrefs settings = new AppPrefs(this);

		// Settings are read again on every start, so a changed preference takes effect with the
		// next command; hourly and current-time default to true, the others to false.
		alarmEnabled = settings.getBoolean(AppPrefs.serviceEnabledKey, false);
		hourAlarm = settings
				.getBoolean(AppPrefs.clockAlertEvrHourKey, true);
		halfHourAlarm = settings.getBoolean(
				AppPrefs.clockAlertEvr30MinKey, false);
		quarterHourAlarm = settings.getBoolean(
				AppPrefs.clockAlertEvr15MinKey, false);
		announceTime = settings.getBoolean(AppPrefs.clockAlertCurrKey,
				true);

		if (intent != null) {

			String cmd = intent.getStringExtra("act");

			if (cmd == null || cmd.length() == 0) {
				return;
			}

			AppLogger.debug("VoiceWatchService", "act " + cmd);

			if (cmd.equals("seton")) {

				cancelAlarm();
				scheduleAlarm();

			} else if (cmd.equals("test")) {

				announceCurrentTime();

			} else if (cmd.equals("setoff")) {

				cancelAlarm();

			} else if (cmd.equals("ring")) {

				// Uses the same precedence as scheduleAlarm to decide which minutes count; an
				// alarm that fires late, say at 10:31 with half-hour alarms, speaks nothing but
				// still books the next one.
				int todayMin = Calendar.getInstance().get(Calendar.MINUTE);

				boolean onAlarmMinute = false;

				if (quarterHourAlarm == true) {
					if (todayMin == 0 || todayMin == 15 || todayMin == 30
							|| todayMin == 45) {
						onAlarmMinute = true;

					}
				} else if (halfHourAlarm == true) {
					if (todayMin == 0 || todayMin == 30) {
						onAlarmMinute = true;

					}
				} else if (hourAlarm == true) {
					if (todayMin == 0) {

						onAlarmMinute = true;

					}
				}

				if (onAlarmMinute == true) {

					announceCurrentTime();
				}

				scheduleAlarm();
			}
		}

		// Each handled command is a one-shot job; the pending alarm, not this service, keeps the
		// schedule going.
		stopSelf();

	}

}
