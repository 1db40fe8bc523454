/*
 * Turns phone call state changes into spoken announcements by starting ClipsMsgReaderService with
 * CALLER_ID intents. Each broadcast stores its context and registers callStateListener with
 * TelephonyManager. The listener keeps the last state in the static callState and the progress of
 * the current call in callPhase. While the service reports running, ringing and answering speak
 * the caller's number with the in-call text. The return to idle speaks either a timed missed-call
 * message or a count of skipped items.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alredex.common.log.AppLogger;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhoneCallReceiver extends BroadcastReceiver {
	
	AudioManager audioManager;
	

	/**
	 * Static, so the last state outlives a receiver instance and getCallState can report it to
	 * other classes; it starts at IDLE.
	 */
	private static int callState = TelephonyManager.CALL_STATE_IDLE;
	
	private Context context;
	/**
	 * 0 means no call, 1 means it rang but was not answered, and 2 means it was answered; IDLE
	 * reads this to choose between the missed-call message and the skipped count.
	 */
	private int callPhase;
	private String callerNumber = "";


    
    AudioManager.OnAudioFocusChangeListener focusListener1 = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };
    
    AudioManager.OnAudioFocusChangeListener focusListener2 = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };
    
    AudioManager.OnAudioFocusChangeListener focusListener3 = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };
	

	private final PhoneStateListener callStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (audioManager == null) {				
				audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
			}

			// Only a non-empty number replaces the stored caller, so a number seen at RINGING is
			// still there for the OFFHOOK announcement if a later transition reports none.
			if (incomingNumber != null && incomingNumber.length() > 0) {
				callerNumber = incomingNumber;

				AppLogger.debug("PhoneCallReceiver",
						"phoneStateListener incomingNumber " + incomingNumber);
			}

			// A jump straight from IDLE to OFFHOOK, as an outgoing call makes, returns before
			// callState changes, so the stored state stays IDLE and nothing is spoken; a repeat of
			// the stored state is also dropped.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && callState == TelephonyManager.CALL_STATE_IDLE || callState == state) {
				return;
			}

			
			callState = state;
			
			// CALL_STATE_IDLE;        
			// CALL_STATE_RINGING;        
			// CALL_STATE_OFFHOOK;
			
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:

				callPhase = 1;

				if (ClipsMsgReaderService.running == true) {
					speakMessage(context, callerNumber,
							context.getString(R.string.in_call_msg));
				}

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:

				// Reset on answer, so announceSkipped at the following IDLE speaks only if the
				// count was raised again during the call.
				ClipsMsgReaderService.skippedCallCount = 0;
				callPhase = 2;

				if (ClipsMsgReaderService.running == true) {

					speakMessage(context, callerNumber,
							context.getString(R.string.in_call_msg));

				}

				break;
			case TelephonyManager.CALL_STATE_IDLE:

				// Phase 1 at IDLE means the call went IDLE, RINGING, IDLE without an answer; phase
				// 2 means it was answered.
				if (callPhase == 1) {
					notifyMissedCall(context);

				} else if (callPhase == 2) {
					announceSkipped(context);
				}

				callPhase = 0;
				callerNumber = null;

				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	};

	public static int getCallState() {

		AppLogger.debug("PhoneCallReceiver", "mCallStatus: " + callState);

		return callState;
	}

	private void notifyMissedCall(Context context) {
		SimpleDateFormat spf;
		Date date;

		String msg;
		String timestr;

		if (Locale.KOREA.getLanguage().equals(Locale.getDefault().getLanguage())) {

			spf = new SimpleDateFormat(" HH시 mm분 ");

			timestr = context.getString(R.string.call_from) + " "
					+ spf.format(new Date()) + " ";

			msg = timestr + context.getString(R.string.missed_call_msg);

		} else {

			// At 14:05 this pattern gives " 14 05 ", which is appended after the missed-call text
			// and two spaces.
			spf = new SimpleDateFormat(" HH mm ");

			timestr = " " + spf.format(new Date());

			msg = context.getString(R.string.missed_call_msg) + "  " + timestr;

		}

		speakMessage(context, callerNumber, msg);

	}

	private void speakMessage(Context context, String name, String msg) {

		// Nothing is sent without a caller number, so a ring with an empty or cleared number
		// produces no speech.
		if (name != null && name.length() > 0) {

			AppLogger.debug("PhoneCallReceiver", "goTTSService " + name + " " + msg);

			Intent nintent = new Intent(context, ClipsMsgReaderService.class);
			nintent.putExtra("type", TtsMsgEntity.CALLER_ID);
			nintent.putExtra("name", name);
			nintent.putExtra("msg", msg);

			context.startService(nintent);
		}

	}

	private void announceSkipped(Context context) {

		// With a count of 3 the text is "3 " plus skipped_msg, and the count then goes back to 0
		// so it is said once; queueSpeech sends even with the empty name.
		if (ClipsMsgReaderService.skippedCallCount != 0) {
			queueSpeech(context, "", ClipsMsgReaderService.skippedCallCount + " "
					+ context.getString(R.string.skipped_msg));
			ClipsMsgReaderService.skippedCallCount = 0;
		}

	}

	private void queueSpeech(Context context, String name, String msg) {

		Intent nintent = new Intent(this.context, ClipsMsgReaderService.class);

		nintent.putExtra("type", TtsMsgEntity.CALLER_ID);
		nintent.putExtra("name", name);
		nintent.putExtra("msg", msg);

		context.startService(nintent);

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		
		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);

		TelephonyManager telephonyManager = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE));
		// The listener reads the context stored at the top of this method, so that assignment must
		// come before registration.
		telephonyManager.listen(callStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

	}

}
