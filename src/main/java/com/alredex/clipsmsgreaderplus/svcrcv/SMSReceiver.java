/*
 * Reads SMS_RECEIVED broadcasts and joins their PDUs into one message. The text and sender are
 * kept in the static messageBody and senderNumber fields. When speakEnabled is set, sendToService
 * saves them as the last message in AppPrefs and starts ClipsMsgReaderService with an SMS_RECEIVED
 * intent. Otherwise MainActivity is opened with phone and message extras.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.activity.MainActivity;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;

public class SMSReceiver extends BroadcastReceiver {
	private final String tag = "SMSReceiver";
	/**
	 * Static, so the last message and sender stay readable from other classes after onReceive
	 * returns; messageBody is cleared at the start of each SMS broadcast.
	 */
	public static String messageBody = "";
	public static String senderNumber = "";

	private Context appContext;
	private AppPrefs settings;
	private boolean speakEnabled = true;
	private int status = 0;

	private void sendToService(final Context context, final String number,
			final String msg) {

		storeLastMessage(number, msg);

		// Built from appContext, which onReceive sets before anything calls this method.
		Intent msgbintent = new Intent(appContext, ClipsMsgReaderService.class);

		msgbintent.putExtra("type", TtsMsgEntity.SMS_RECEIVED);
		msgbintent.putExtra("name", number);
		msgbintent.putExtra("msg", msg);

		appContext.startService(msgbintent);

	}

	private void storeLastMessage(String number, String msg) {

		// SMS_RECEIVED is the same value sendToService puts in "type", so the stored last message and
		// the intent agree.
		settings.putInt(AppPrefs.lastMsgTypeKey, TtsMsgEntity.SMS_RECEIVED);

		settings.putString(AppPrefs.lastMsgSenderKey, number);

		settings.putString(AppPrefs.lastMsgMsgKey, msg);

	}

	private void launchActivity(Context context, String senderNumber, String msg) {

		Intent nintent = new Intent(context, MainActivity.class);

		nintent.putExtra("phone", senderNumber);
		nintent.putExtra("message", msg);

		// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP drops any
		// activities above an existing MainActivity.
		nintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(nintent);

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		appContext = context;
		settings = new AppPrefs(appContext);

		TelephonyManager tMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		

		String action = intent.getAction();
		
		AppLogger.debug(tag, "SMS RECEIVE: OK");

		if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = intent.getExtras();

			SmsMessage[] msgs = null;

			messageBody = "";

			if (bundle != null) {

				// ---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				// A long SMS arrives as several PDUs, so the bodies are appended in order;
				// senderNumber ends up as the last PDU's address.
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

					messageBody += msgs[i].getMessageBody().toString();

					senderNumber = msgs[i].getDisplayOriginatingAddress();

				}

				if (speakEnabled) {
					sendToService(context, senderNumber, messageBody);
				}else{
					launchActivity(context, senderNumber, messageBody);
				}

			}
		}
	}

}
