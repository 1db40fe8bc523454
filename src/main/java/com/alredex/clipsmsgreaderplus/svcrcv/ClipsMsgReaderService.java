/*
 * Receives message events as start intents, decides whether each one may be spoken, and reads it
 * aloud with the platform text-to-speech engine. onCreate creates the engine, reloads the saved
 * message ring from storage and registers receivers for SMS, MMS, phone state and locale changes.
 * Each onStartCommand then rebuilds currentMessage from the intent extras and hands it to
 * startTtsSpeech. That method stores the message or steps through stored messages or news items,
 * runs the Bluetooth, preference, music, ringer and call checks in that order, and posts the text
 * to one of two handlers. The handlers run a chain of steps on the looper: optional bell or music
 * pause, speak, poll until speech ends, then give back audio focus or resume music. The queue, its
 * indices and several flags are public static, so they outlive one service instance and are
 * visible to other classes.
 */
package com.alredex.clipsmsgreaderplus.svcrcv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.common.util.RingBuffer;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.activity.TtsDialogActivity;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothController;
import com.alredex.clipsmsgreaderplus.media.MediaNotifier;
import com.alredex.clipsmsgreaderplus.mms.ReceiverMMS;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.clipsmsgreaderplus.news.RssFeed;
import com.alredex.clipsmsgreaderplus.news.NewsSource;

import java.util.List;
import java.util.Locale;

// The message ring buffer holds at most 30 messages.
public class ClipsMsgReaderService extends Service implements TextToSpeech.OnInitListener {

	// Logger
	private static String logTag = "ClipsMsgReaderService";
	/**
	 * Set from getBaseContext in onCreate; resetNotificationCount skips its reload while this is
	 * still null.
	 */
	private static Context appContext;

	/**
	 * Becomes true only after onCreate has passed the enabled check, registered the receivers and
	 * started the alarm service.
	 */
	public static boolean running = false;

	// Preferences: on/off switches per message source
	private AppPrefs prefs;
	/**
	 * Read in onCreate and again in loadPreferences; checkFunctionEnabled uses it for both SMS and
	 * MMS types.
	 */
	private boolean speakSmsEnabled;
	/**
	 * True when any one of the four clock preferences read in loadPreferences is on.
	 */
	private boolean clockAlertEnabled;
	/**
	 * Gates message type 99 in checkFunctionEnabled.
	 */
	private boolean speakEmailEnabled;
	private boolean bandEnabled;
	private boolean lineEnabled;
	private boolean kakaoTalkEnabled;
	private boolean gmailEnabled;
	private boolean telegramEnabled;
	/**
	 * When true, speech needs bluetoothController.checkBluetoothStatus() to return 0; when false,
	 * BluetoothController.checkPairedDevices must return 0 instead.
	 */
	private boolean bluetoothCheck;
	private boolean weChatEnabled;
	private boolean calendarEnabled;
	/**
	 * When false, a non-caller-ID message arriving during an active call is dropped and counted in
	 * skippedCallCount.
	 */
	private boolean speakDuringCall;
	private boolean speakDuringMusic; 	
	private boolean speakWhenSilent; 	
	
	// Caller ID preference
	public static boolean callerIdEnabled;

	// Number of messages skipped while a call was active
	public static int skippedCallCount;

	// For only one Media instance
	private MediaPlayer alertPlayer = null;

	/**
	 * Rebuilt from the extras on every onStartCommand; startTtsSpeech may swap it for a stored
	 * message or a new news entity, and the handlers read its type when they run, which can be
	 * seconds later.
	 */
	private TtsMsgEntity currentMessage;
	/**
	 * Reset to empty at the start of startTtsSpeech; the stepping methods set it to an edge or
	 * empty-list notice, which is spoken before the message text.
	 */
	private String prefixText; // announcement spoken before the message

	// WakeLock
	private PowerManager powerManager = null;
	/**
	 * Released and cleared in onDestroy when set.
	 */
	private PowerManager.WakeLock wakeLock = null;

	// Audioservice
	private AudioManager audioManager = null;

	// Shows the TTS dialog of type 1
	private void showLanguageMissingDialog(Service service) {
		// Called from setTtsLocale when the engine lacks data for the locale or doesn't support
		// it.
		startTtsDialog(service.getBaseContext(), 1);
	}

	// Shows the TTS dialog of type 2
	private void showTtsInitFailedDialog(Service service) {
		// Called from onInit when the engine fails to start.
		startTtsDialog(service.getBaseContext(), 2);
	}

	// Audio focus is requested instead of pausing the music player
	private boolean audioFocusEnabled = true;
	/**
	 * Written only by pauseMusicForSpeech, from the result of its focus request.
	 */
	private boolean audioFocusHeld = false;
	

	
	/**
	 * Index into tts_speed_entries_value; loadPreferences sets it from the speed preference,
	 * default 2.
	 */
	private int speechRateIndex = 1;
	/**
	 * Null until onCreate or onStartCommand creates it, and again after releaseTts; both handlers
	 * call it when speaking and polling.
	 */
	public TextToSpeech tts = null;
	/**
	 * Head of the ring after the last push, also used as the storage slot in
	 * MediaNotifier.saveMessage; onCreate reads it from preferences to restore the ring head.
	 */
	public static int savedMsgIndex = 0;
	/**
	 * Read position used when stepping through stored messages; set to 0 on create and on reset,
	 * then kept in range by stepThroughMessages.
	 */
	public static int queueIndex = 0;

	// Message queue shared with the rest of the app
	public static RingBuffer<Object> messageQueue = null;
	/**
	 * Chooses what a navigation request (type 100) steps through: stored messages when true, news
	 * items when false.
	 */
	public static boolean ttsReadEnabled;
	
	
	/**
	 * Abandons focus on a permanent loss; every other focus change, transient loss included, is
	 * ignored.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				audioManager.abandonAudioFocus(focusListener);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Runs one message as a chain of steps, each posting the next: 0 prepares and waits, 1 speaks,
	 * 2 polls every second until the engine is quiet, 3 abandons focus or sends a play command.
	 * The no-argument Handler binds to the looper of the thread that builds the service.
	 */
	private Handler ttsHandler = new Handler() {
		// Kept on the handler and reset at the start of every step 0, so a previous message's
		// value never carries over.
		int delayUnits = 0;
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			AppLogger.log(logTag, "mTTSSpeakHandler " + message.what);

			// Returning here ends the chain, so later steps, music resume included, don't run for
			// this message.
			if (tts == null) {
				return;
			}

			// Each message carries its own text, so a second message cannot replace the first.
			final Object text = message.obj;
			switch (message.what) {
			case 0: // Launch speech
				delayUnits = 0;

				// Every path in case 0 ends by queueing step 1 after 500 ms times delayUnits, so
				// an off-hook caller ID waits 0.5 s, an idle one 2.5 s, other messages 1 s, and
				// 1.5 s when music was paused.
				switch (currentMessage.messageType) {
				case TtsMsgEntity.CALLER_ID:
					if (PhoneCallReceiver.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
						delayUnits = 1;
					} else {
						delayUnits = 5;
					}
					break;
				default: // Longer pause if music had to be paused
					delayUnits = 2;
					// Caller-ID messages never reach this call, so music isn't paused for them;
					// step 3 still runs for every message that gets there.
					if (pauseMusicForSpeech()) {
						delayUnits = 3;
					}
					break;
				}

				// Type 1 plays the bell first; the delay worked out above is not used on this
				// path, and step 1 follows 500 ms after playback completes.
				if (currentMessage.messageType == 1) { // Clock alarm
					if (alertPlayer == null) {
						// MediaPlayer.create returns a player that is already prepared, so it can
						// be started directly; the same player is reused for later bells.
						alertPlayer = MediaPlayer.create(appContext,
								R.raw.bell);
					}
					// Setting the listener again replaces the old one, so completion posts this
					// message's text and not an earlier one.
					alertPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									ttsHandler.sendMessageDelayed(ttsHandler
											.obtainMessage(1, text), 500);
								}
							});
					alertPlayer.start();
				} else {
					ttsHandler.sendMessageDelayed(obtainMessage(1, text),
							500 * delayUnits);
				}
				break;

			case 1: // Speech text
				// The rate is read again on each message, so a new speed preference applies from
				// the next message on.
				tts.setSpeechRate(getSpeechSpeed(speechRateIndex));
				// QUEUE_FLUSH drops anything the engine was still saying, so a new message cuts
				// off the previous one.
				tts.speak((String) text, TextToSpeech.QUEUE_FLUSH, null);
				// The first poll runs one second after speak; step 2 then posts itself each second
				// until isSpeaking turns false, so the end of speech is seen up to a second late.
				ttsHandler.sendMessageDelayed(obtainMessage(2), 1000);
				break;

			case 2: // Wait for all text spoken
				if (tts.isSpeaking()) {
					ttsHandler.sendMessageDelayed(obtainMessage(2), 1000);
				} else {
					ttsHandler.sendMessageDelayed(obtainMessage(3), 0);
				}
				break;

			case 3: // Resume music
				// Focus mode hands focus back so the other player can return to full volume;
				// otherwise a play broadcast undoes the pause broadcast sent by
				// pauseMusicForSpeech.
				if (audioFocusEnabled) {
					audioManager.abandonAudioFocus(focusListener);
				} else {
					Intent intent = new Intent("com.android.music.musicservicecommand");
					intent.putExtra("command", "play");
					sendBroadcast(intent);
				}
				break;
			}
		}
	};
	
	
	/**
	 * Maps a speed index to the float stored in the string array, which must hold at least five
	 * numeric entries. An index outside 0..4, say 7, is logged and replaced by 2, so entry 2 is
	 * parsed instead.
	 */
	private float getSpeechSpeed(int index) {
		// Defend against exceptions with index out of bounds
		if (index < 0 || index > 4) {
			AppLogger.log(logTag, "Error index:" + index);
			index = 2;
		}
		String mTTSReadSpeedValue[] = getResources().getStringArray(	
				R.array.tts_speed_entries_value);
		float speedFloat = Float.parseFloat(mTTSReadSpeedValue[index]);
		AppLogger.log(logTag, "ttsGetSpeechSpeed:" + index + " val:" + speedFloat);
		return speedFloat;
	}
	
	/**
	 * Used by startTtsSpeech only for type 1. Step 0 plays the bell, and on completion step 1 is
	 * posted to ttsHandler, so speaking, polling and resume then run in ttsHandler's own steps.
	 */
	private Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			AppLogger.log(logTag, "mTTSClockAlertHandler " + message.what);			
			
			final Object text = message.obj;
			switch (message.what) {
			case 0: // Clock alarm
				if (alertPlayer == null) {
					alertPlayer = MediaPlayer.create(appContext,
							R.raw.bell);
				}
				alertPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Sending through ttsHandler makes it the target, so its step 1
								// speaks the text.
								ttsHandler.sendMessageDelayed(alertHandler
										.obtainMessage(1, text), 500);
							}
						});
				// start returns at once; the completion listener above picks up once the bell has
				// finished.
				alertPlayer.start();
				break;
			case 1: // Launch speech
				tts.setSpeechRate(getSpeechSpeed(speechRateIndex));
				tts.speak((String) text, TextToSpeech.QUEUE_FLUSH, null);
				ttsHandler.sendMessageDelayed(obtainMessage(2), 1000);
				break;
			case 2: // Wait until speech is over
				if (tts.isSpeaking()) {
					ttsHandler.sendMessageDelayed(obtainMessage(2), 1000);
				} else {
					ttsHandler.sendMessageDelayed(obtainMessage(3), 0);
				}
				break;
			case 3: // Resume music
				if (audioFocusEnabled && audioManager != null) {
					audioManager.abandonAudioFocus(focusListener);
				} else {
					Intent intent = new Intent("com.android.music.musicservicecommand");
					intent.putExtra("command", "play");
					sendBroadcast(intent);
				}
				break;
			}
		}
	};

	// Resets the saved message index and reloads the queue
	public static void resetNotificationCount(Context context) {
		// Static so it can run without a service instance. It stores 0 as the saved index and,
		// once the service has created appContext, builds a fresh 30-slot ring, reloads it from
		// storage and moves the head to the saved index.
		AppPrefs.putMsgInt(context, "PREF_SAVED_MSG_INDEX", 0);
		if (appContext != null) {
			// Reads the stored index back from preferences rather than assuming the value just
			// written.
			savedMsgIndex = AppPrefs.getSavedMsgIndex(appContext);
			queueIndex = 0;
			messageQueue = null;
			if (messageQueue == null) {
				messageQueue = new RingBuffer<Object>(30);
			}
			if (messageQueue.size() == 0) {
				MediaNotifier.loadMessages(appContext, messageQueue);
				if (messageQueue.size() == 0) { // could not load messages
					// With nothing loaded, the head is taken from the empty ring itself, so
					// setHead below leaves it where it is.
					savedMsgIndex = messageQueue.getHead();
				}
			}
			messageQueue.setHead(savedMsgIndex);
			MediaNotifier.showNotification(context, "Reset: Noti Num");
		}

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; CLEAR_TOP
	 * brings an existing dialog activity to the top, and the TYPE extra picks the dialog shown.
	 */
	private static void startTtsDialog(Context context, int dialogType) {
		Intent intent;
		intent = new Intent(context, TtsDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TYPE", dialogType);
		context.startActivity(intent);
	}

	private void loadTtsReadEnabled(AppPrefs prefs) { 
		ttsReadEnabled = prefs.getBoolean(AppPrefs.actionModeKey, true);
	}

	/**
	 * Types 1, 99 and 100 are not stored. Other types are pushed into the ring, which is created
	 * on first use; the new head becomes savedMsgIndex and the message is saved at that slot, so
	 * onCreate can reload it after a restart.
	 */
	private void enqueueMessage(TtsMsgEntity messageEntity) {
		switch (messageEntity.messageType) {
			case 1:
			case 99:
			case 100:
				return;
			default:
				break;
		}
		
		if (messageQueue == null) {
			messageQueue = new RingBuffer<Object>(30);
		}
		messageQueue.push(messageEntity);
		savedMsgIndex = messageQueue.getHead();
		MediaNotifier.saveMessage(appContext,  savedMsgIndex, messageEntity);
	}

	// TTS
	private void setTtsLocale(Locale locale) {
		if (tts != null) {
			// Missing data or an unsupported language shows the dialog and leaves the engine's
			// language unchanged; any other result sets the locale.
			int state = tts.isLanguageAvailable(locale);
			if (state == TextToSpeech.LANG_MISSING_DATA
					|| state == TextToSpeech.LANG_NOT_SUPPORTED) {
				showLanguageMissingDialog(this);
			} else {
				tts.setLanguage(locale);
			}
		}
	}

	private SMSReceiver smsReceiver = null; 

	/**
	 * true creates and registers a new receiver on each call; false unregisters the one created
	 * most recently, if any.
	 */
	private void registerSmsReceiver(boolean register) {
		AppLogger.log(logTag, "receiverSMSRegister " + register);
		if (register) {
			smsReceiver = new SMSReceiver();
			IntentFilter intf = new IntentFilter();
			intf.addAction("android.provider.Telephony.SMS_RECEIVED");
			// Registered at runtime, so it receives broadcasts only while the service runs;
			// onDestroy unregisters it.
			registerReceiver(smsReceiver, intf);
		} else {
			if (smsReceiver != null) {
				unregisterReceiver(smsReceiver);
			}
		}
	}

	private ReceiverMMS mmsReceiver = null; 

	private void registerMmsReceiver(boolean register) {
		AppLogger.log(logTag, "receiverMMSRegister " + register);
		if (register) {
			mmsReceiver = new ReceiverMMS();
			IntentFilter intf = new IntentFilter();
			// addDataType throws the checked MalformedMimeTypeException, so it must be caught; on
			// failure the stack trace is printed and the receiver is still registered with
			// whatever was added before the throw.
			try {
				intf.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
				intf.addAction("android.provider.Telephony.LMSPUSH_RECEIVED");
				intf.addAction("android.provider.Telephony.SKT_WAP_PUSH_RECEIVED");
				intf.addAction("android.provider.Telephony.LGT_PUSH_RECEIVED");
				intf.addDataType("application/vnd.wap.mms-message");
				intf.addDataType("application/vnd.skt.mms-message");
				intf.addDataType("application/vnd.kt.mms-message");
				intf.addDataType("application/vnd.mms.message");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				e.printStackTrace();
			}
			registerReceiver(mmsReceiver, intf);
		} else {
			if (mmsReceiver != null) {
				unregisterReceiver(mmsReceiver);
			}
		}
	}

	private ReaderStartReceiver localeReceiver = null; 

	private void registerLocaleReceiver(boolean register) {
		AppLogger.log(logTag, "receiverLocaleChangeRegister " + register);
		if (register) {
			localeReceiver = new ReaderStartReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.LOCALE_CHANGED");
			registerReceiver(localeReceiver, filter);
		} else {
			if (localeReceiver != null) {
				unregisterReceiver(localeReceiver);
			}
		}
	}

	private void startAlarmService() {
		AppLogger.log(logTag, "initAlarmService");		
		// Starts VoiceWatchService with act=seton each time this service is created.
		Intent intent = new Intent(this, VoiceWatchService.class);
		intent.putExtra("act", "seton");
		startService(intent);
	}

	private PhoneCallReceiver callReceiver = null; 

	private void registerCallReceiver(boolean register) {
		AppLogger.log(logTag, "receiverCallRegister " + register);
		if (register) {
			callReceiver = new PhoneCallReceiver();
			IntentFilter intf = new IntentFilter();
			// Both phone-state and outgoing-call broadcasts go to PhoneCallReceiver, whose
			// getCallState the speech checks and the caller-ID delay read.
			intf.addAction("android.intent.action.PHONE_STATE");
			intf.addAction("android.intent.action.NEW_OUTGOING_CALL");
			registerReceiver(callReceiver, intf);
		} else {
			if (callReceiver != null) {
				unregisterReceiver(callReceiver);
			}
		}
	}

	private void toggleActionMode(Context context) {
		// Flips between stepping through messages and stepping through news, and stores the new
		// mode; the caller returns right after, so nothing is spoken.
		ttsReadEnabled = !ttsReadEnabled;
		prefs.putBoolean(AppPrefs.actionModeKey, ttsReadEnabled);
		MediaNotifier.showNotification(context, "Toogle Action Mode");
	}

	/**
	 * Each check below ends the method early and drops the message. Storing comes before the
	 * checks, so a message skipped for Bluetooth, music, silent mode or a call is still saved.
	 * Example: an SMS arriving during a call with speakDuringCall off is saved, refreshes the
	 * notification, raises skippedCallCount and is not spoken.
	 */
	private void startTtsSpeech() {
		AppLogger.log(logTag, "ttsStart");
				
		if (audioManager == null) {
			// onCreate normally sets this already; this covers the case where it is still null.
			audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		}
		prefixText = ""; // unless changed, no announcement is spoken.

		// a. Navigation requests through the queue or the news list.
		if (currentMessage.messageType == 100) {
			// rtype 110 toggles the action mode
			if (currentMessage.navCommand == 110) { 
				toggleActionMode(appContext);
				return;
			}
			// rtype -1, 0 and 1 move the index forward, keep it or move it back
			if (ttsReadEnabled) {
				stepThroughMessages();
			} else {
				stepThroughNews();
			}
		} else if (currentMessage.messageType != TtsMsgEntity.TEXT) {
			// TEXT messages are spoken but not stored; enqueueMessage filters types 1 and 99
			// further.
			enqueueMessage(currentMessage);
		}

		// Refreshed before the checks, so it also updates for messages that end up not spoken.
		MediaNotifier.showNotification(getApplicationContext(), "Noti Num");

		// b. Bluetooth check
		if (bluetoothCheck) {
			// bluetoothController is null if onCreate stopped early or after onDestroy; a
			// disconnect notice is then shown and nothing is spoken.
			if (bluetoothController == null) {
				MediaNotifier.notifyA2dpDisconnected(appContext);
				return;
			}
			// Any nonzero status skips the message; the code is logged.
			int action = bluetoothController.checkBluetoothStatus();
			if (action != 0) {
				Log.w(logTag, "SKIP --> verifyBluetooth: " + action);
				return;
			}
		} else {
			if (BluetoothController.checkPairedDevices(appContext) != 0) {
				return;
			}
		}

		// c. Evaluate other TTS preferences.
		if (checkFunctionEnabled() != 0) {
			Log.w(logTag, "SKIP --> verifyFunctionEnable: " +currentMessage.messageType);
			return;
		}
		
		// Music playing: skip unless allowed in preferences
		if (audioManager.isMusicActive() && !speakDuringMusic) {  
			MediaNotifier.notifyMusicActive(appContext);
			Log.e(logTag, "SKIP --> isMusicActive: " + audioManager.isMusicActive() + speakDuringMusic); 
			return;
		} 

		// Silent/Vibrator
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			if (!speakWhenSilent) { 
				MediaNotifier.notifySilentMode(appContext);
				Log.w(logTag, "SKIP --> RINGER_MODE_SILENT: ");
				return;				
			} 
			break;
		}
		
		// Phone call: active or ringing
		if ((PhoneCallReceiver.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && 
				currentMessage.messageType != TtsMsgEntity.CALLER_ID) && !speakDuringCall) { 
			// Only the off-hook case is counted and dropped; caller-ID messages are exempt so they
			// can be announced during a call.
			skippedCallCount++;
			Log.w(logTag, "SKIP --> CALL_STATE_OFFHOOK: While calling..");
			return;			
			} 
		// While ringing, this only logs, and the message is still spoken.
		if ((PhoneCallReceiver.getCallState() == TelephonyManager.CALL_STATE_RINGING &&
				currentMessage.messageType != TtsMsgEntity.CALLER_ID) && !speakDuringCall) { 
			Log.w(logTag, "CHECK skip or not --> CALL_STATE_RINGING: While ringtone..");
		} 

		// CALLER ID disabled in preferences
		if (!callerIdEnabled && currentMessage.messageType == TtsMsgEntity.CALLER_ID) {   
			// Only logs; checkFunctionEnabled has already dropped a disabled caller ID while a
			// call is ringing or active.
			Log.w(logTag, "CHECK --> Calle ID");
		} 

		// We should be ready to speak our message now
		if (currentMessage != null) {
			// The prefix comes first, so a stepping notice such as the last-message notice is
			// heard before the message itself.
			String ttsText = prefixText + currentMessage.toTtsText(this);

			// Empty text posts nothing, so no handler step runs and music is left untouched.
			if (ttsText.length() == 0) {
				Log.e(logTag, "invalid tts message");
			} else if (currentMessage.messageType == 1) {
				// delaySeconds is turned into milliseconds: a delay of 3 holds the bell back 3000
				// ms.
				alertHandler.sendMessageDelayed(alertHandler.obtainMessage(0, ttsText), currentMessage.delaySeconds * 1000);
			} else {
				ttsHandler.sendMessageDelayed(ttsHandler.obtainMessage(0, ttsText), currentMessage.delaySeconds * 1000);
			}
		}
	}

	/**
	 * navCommand -1 raises queueIndex, 0 repeats it and 1 lowers it. The result is clamped: above
	 * 30 it becomes 29, below 0 it becomes 0, and equal to the ring size it drops back by one,
	 * each with a spoken notice. Example: size 5, index 4, command -1 gives 5, which equals the
	 * size, so the index returns to 4 with the last-message notice.
	 */
	private void stepThroughMessages() {
		if (messageQueue == null) {
			prefixText = getString(R.string.reply_no_msg);
			return;
		}
		int queueSize = messageQueue.size();
		if (queueSize == 0) {
			prefixText = getString(R.string.reply_no_msg);
			return;
		}
		
		if (currentMessage.navCommand == -1) {
			queueIndex++;
		} else if (currentMessage.navCommand == 0) {
			queueIndex += 0;
		} else if (currentMessage.navCommand == 1) {
			queueIndex--;
		}
		if (queueIndex > 30) {
			queueIndex = 30 - 1;
			prefixText = getString(R.string.reply_last_msg);
		} else if (queueIndex < 0) {
			queueIndex = 0;
			prefixText = getString(R.string.reply_first_msg);
		} else if (queueIndex == queueSize) {
			queueIndex--;
			prefixText = getString(R.string.reply_last_msg);
		}

		TtsMsgEntity tempMessage = currentMessage;
		// Entries are cast to TtsMsgEntity, the type enqueueMessage pushes.
		currentMessage = (TtsMsgEntity) messageQueue.get(queueIndex);

		// An empty slot keeps the navigation entity as currentMessage and replaces any edge notice
		// with the no-message notice.
		if (currentMessage == null) {
			currentMessage = tempMessage;
			prefixText = getString(R.string.reply_no_msg);
		}
	}

	/**
	 * Steps RssFeed's selected index the same way as stepThroughMessages, clamped to the feed
	 * size, and writes it back. Example: 3 items, index 2, command -1 gives 3, which equals the
	 * size, so it returns to 2 with the last-news notice; index 5 stepped to 6 is above the size
	 * and becomes 2.
	 */
	private void stepThroughNews() { 
		List<RssFeed.RssItem> feeds = RssFeed.getItems();
		if (feeds == null || feeds.size() == 0) {
			prefixText = getString(R.string.reply_no_news);
		} else {
			int index = RssFeed.getSelectedIndex();
			if (currentMessage.navCommand == -1) { 
				index++;
			} else if (currentMessage.navCommand == 0) { 
				index += 0;
			} else if (currentMessage.navCommand == 1) { 
				index--;
			}

			if (index > feeds.size()) {
				index = feeds.size() - 1;
				prefixText = getString(R.string.reply_last_news);
			} else if (index < 0) {
				index = 0;
				prefixText = getString(R.string.reply_first_news);
			} else if (index == feeds.size()) {
				index--;
				prefixText = getString(R.string.reply_last_news);
			}
			RssFeed.setSelectedIndex(index);

			String strTitle = RssFeed.getTitleAt(index);
			String strDescription = RssFeed.getDescriptionAt(index);

			// Built inside the type-100 branch of startTtsSpeech, so this news entity is not
			// passed to enqueueMessage; type 10 always passes checkFunctionEnabled.
			currentMessage = new TtsMsgEntity(); 
			currentMessage.messageType = 10;
			currentMessage.body = strTitle + strDescription;
		}
	}

	// Returns 0 if the message type may be spoken, 5 otherwise
	private int checkFunctionEnabled() {
		// The preference behind each type comes from loadPreferences. Unknown types are spoken.
		switch (currentMessage.messageType) {
		case 1: // clock alert
			if (!clockAlertEnabled) {
				return 5;
			}
			break;
		case 10: // news
			break;
		case TtsMsgEntity.CALLER_ID:
			// A disabled caller ID is dropped only while a call is ringing or active; in the idle
			// state it is still spoken.
			if (!callerIdEnabled) {  
				if (PhoneCallReceiver.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					return 5;
				}
			}
			break;
		case TtsMsgEntity.SMS_RECEIVED:
		case TtsMsgEntity.MMS_RECEIVED:
			if (!speakSmsEnabled) { 
				return 5;
			}
			break;
		case TtsMsgEntity.SNS_KAKAOTALK:
			if (!kakaoTalkEnabled) {  
				return 5;
			}
			break;
		case TtsMsgEntity.SNS_LINE:
			if (!lineEnabled) { 
				return 5;
			}
			break;
		case TtsMsgEntity.SNS_WECHAT:
			if (!weChatEnabled) {   
				return 5;
			}
			break;
		case TtsMsgEntity.SNS_BAND:
			if (!bandEnabled) {  
				return 5;
			}
			break;
		// Type 34 is gated by telegramEnabled, 41 by calendarEnabled and 42 by gmailEnabled.
		case 34:
			if (!telegramEnabled) { 
				return 5;
			}
			break;
		case 41:
			if (!calendarEnabled) {  
				return 5;
			}
			break;
		case 42:
			if (!gmailEnabled) { 
				return 5;
			}
			break;
		case 99:
			if (!speakEmailEnabled) {  
				return 5;
			}
			break;
		default:
			// A type 100 entity left in place by an empty or missing stored message also lands
			// here and is allowed through.
			AppLogger.warn(logTag, "unhandle");
			break;
		}
		return 0;
	}
	
	// Pauses active music before speaking; returns true if music was playing
	private boolean pauseMusicForSpeech() { 
		// Acts only when the engine is silent and music is active. It then asks for transient
		// focus with ducking, or broadcasts a pause when focus mode is off. The true result
		// reports that music was active, whatever the focus request returned.
		boolean musicPaused = true;
		
		if (!tts.isSpeaking() && audioManager != null && audioManager.isMusicActive()) {
				if (audioFocusEnabled) { 
				   int result = audioManager.requestAudioFocus(focusListener, 
							AudioManager.STREAM_MUSIC, 
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK); 
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						audioFocusHeld = true;
					} else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
						audioFocusHeld = false;
					}
				} else {
					Intent intent = new Intent("com.android.music.musicservicecommand");  
					intent.putExtra("command", "pause");
					sendBroadcast(intent);
				}
			} else {
				musicPaused = false;
			}
		
		return musicPaused;
	}
	

	private BluetoothController bluetoothController;

	// LoadPreferences
	private void loadPreferences() {
		AppLogger.log(logTag, "prefUpdate");
		prefs = new AppPrefs(this);
		speakSmsEnabled = prefs.getBoolean(AppPrefs.readSmsMmsKey, true);
		kakaoTalkEnabled = prefs.getBoolean(AppPrefs.readKakaoTalkKey, false);
		bandEnabled = prefs.getBoolean(AppPrefs.readBandKey, false); 
		telegramEnabled = prefs.getBoolean(AppPrefs.readTelegramKey, false);  
		lineEnabled = prefs.getBoolean(AppPrefs.readLineKey, false);
		weChatEnabled = prefs.getBoolean(AppPrefs.readWeChatKey, false);
		clockAlertEnabled = prefs.getBoolean(AppPrefs.clockAlertEvrHourKey, true);
		
		calendarEnabled = prefs.getBoolean(AppPrefs.calendarKey, false);
		gmailEnabled = prefs.getBoolean(AppPrefs.gmailKey, false);
		
		// clockAlertEnabled falls through hourly, then 30-minute, then 15-minute, then
		// current-time keys; with all four unset the last default makes it true.
		if (!clockAlertEnabled) {          
			clockAlertEnabled = prefs.getBoolean(AppPrefs.clockAlertEvr30MinKey, false); 
		}
		if (!clockAlertEnabled) {           
			clockAlertEnabled = prefs.getBoolean(AppPrefs.clockAlertEvr15MinKey, false); 
	    }
		if (!clockAlertEnabled) {          
			clockAlertEnabled = prefs.getBoolean(AppPrefs.clockAlertCurrKey, true);   
		}
		bluetoothCheck = prefs.getBoolean(AppPrefs.workOnConnectedKey, true); 
		callerIdEnabled = prefs.getBoolean(AppPrefs.ttsCallerIdKey, true);
		speakDuringMusic = prefs.getBoolean(AppPrefs.ttsOnMusicKey, true); 
		speakDuringCall = prefs.getBoolean(AppPrefs.ttsOnCallKey, true);
		speakWhenSilent = prefs.getBoolean(AppPrefs.ttsOnMuteVibModeKey, true);
		speechRateIndex = prefs.getInt(AppPrefs.ttsSpeedKey, 2);
		ttsReadEnabled = prefs.getBoolean(AppPrefs.actionModeKey, true); 
		
		// FORCE
		if (!NewsSource.enabled) {  
			ttsReadEnabled = true;
		}
		AppLogger.log(logTag, "mTTSReadSpeed:" + speechRateIndex);
	}
	
	// Release the TTS engine
	public void releaseTts() {
		AppLogger.log(logTag, "TTSrelease");
		// stop then shutdown frees the engine; clearing the field makes both onStartCommand and
		// ttsHandler see it as gone.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}
	

	// SERVICE Handling Operations
	// ===========================	
	public class LocalBinder extends Binder {
	}
	
	private final IBinder localBinder = new LocalBinder();

	/**
	 * Returning null means clients can't bind, so the service is driven only through start
	 * intents.
	 */
	@Override
	public IBinder onBind(Intent intent) { 
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppLogger.log(getClass().getName(), "UNBIND");
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	//All initialization stuff goes here
	@Override
	public void onCreate() {
		appContext = getBaseContext();
		audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		AppPrefs startPrefs = new AppPrefs(this);

		// Stop if service is not enabled
		if (!startPrefs.getBoolean(AppPrefs.serviceEnabledKey, false)) {
			// Stopping here happens before the engine, receivers and ring are set up, and running
			// stays false.
			AppLogger.log(logTag, "Stop self");
			stopSelf();
			return;
		}
		
		if (!NewsSource.enabled) { 
			ttsReadEnabled = true; // FORCE
		} else {
			loadTtsReadEnabled(startPrefs);
		}

		if (tts == null) {
			// The engine starts asynchronously; onInit sets the language once it is ready.
			tts = new TextToSpeech(appContext, this);
		}
		
		// Load and show current queue
		savedMsgIndex = AppPrefs.getSavedMsgIndex(appContext);
		// Stepping through messages starts from position 0 after each creation.
		queueIndex = 0;
		
		if (messageQueue == null) {
			messageQueue = new RingBuffer<Object>(30);
		}
		
		if (messageQueue.size() == 0) {
			MediaNotifier.loadMessages(appContext, messageQueue);
			if (messageQueue.size() == 0) { // could not load messages
				savedMsgIndex = messageQueue.getHead();
			}
		}
		
		// The head is moved to the saved index, so the ring picks up at the slot where the last
		// message was saved.
		messageQueue.setHead(savedMsgIndex);

		// Read here so the value is set before the first onStartCommand reloads all preferences.
		speakSmsEnabled = startPrefs.getBoolean(AppPrefs.readSmsMmsKey, true);

		if (bluetoothController == null) {
			bluetoothController = new BluetoothController(appContext);
		}

		// Register individual receivers
		registerSmsReceiver(true); 
		registerMmsReceiver(true); 
		registerCallReceiver(true); 
		registerLocaleReceiver(true); 

		// Start Alarm watcher
		startAlarmService();
		
		running = true; // setting running flag
		
		// Posts the adapter-disconnected notification each time the service is created.
		MediaNotifier.notifyAdapterDisconnected(getBaseContext());
	}

	@Override
	public void onDestroy() {
		AppLogger.log(logTag, "onDestroy");
		
		// Set preferences for state: stopped
		AppPrefs stopPrefs = new AppPrefs(appContext);
		// Storing false makes the next onCreate stop itself until the enabled preference is set
		// again.
		stopPrefs.putBoolean(AppPrefs.serviceEnabledKey, false);

		// Unregister individual receivers
		registerSmsReceiver(false); 
		registerMmsReceiver(false); 		
		registerCallReceiver(false); 
		registerLocaleReceiver(false); 

		MediaNotifier.cancelNotification(getBaseContext());

	
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		if (alertPlayer != null) {
			// reset comes before release; clearing the field makes a later bell create a new
			// player.
			alertPlayer.reset();
			alertPlayer.release();
			alertPlayer = null;
		}

		releaseTts();

		if (bluetoothController != null) {
			bluetoothController.close();
			bluetoothController = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// The language is set only after a successful start; failure shows dialog type 2 instead.
		if (status == TextToSpeech.SUCCESS) {
			setTtsLocale(Locale.getDefault());
		} else {
			Log.e("TTS", "Initilization Failed!");
			showTtsInitFailedDialog(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.log(logTag, "onStartCommand");
		// A sticky service can be restarted by the system with a null intent; there is nothing to
		// speak then.
		if (intent == null) {
			AppLogger.log(logTag, "intent is null");
			return START_STICKY;
		}

		// Preferences are reloaded before each message so the checks in startTtsSpeech use current
		// values.
		loadPreferences();

		currentMessage = new TtsMsgEntity();
		// Missing extras default to type 0, delay 0 and rtype 0, and name and msg to null.
		currentMessage.messageType = intent.getIntExtra("type", 0); 
		currentMessage.senderName = intent.getStringExtra("name");
		currentMessage.body = intent.getStringExtra("msg");
		currentMessage.delaySeconds = intent.getIntExtra("delay", 0);
		currentMessage.navCommand = intent.getIntExtra("rtype", 0);
		// Type 77 is ignored here
		if (currentMessage.messageType != 77) {
			// Type 120 only reapplies the default locale to the engine; nothing is stored or
			// spoken.
			if (currentMessage.messageType == 120) { 
				setTtsLocale(Locale.getDefault()); // refresh the TTS language
			} else {
				AppLogger.log(logTag, "Action: " + intent.getAction()); 
				AppLogger.log(logTag, "msg type:" + currentMessage.messageType);
				AppLogger.log(logTag, "name:" + currentMessage.senderName);
				AppLogger.log(logTag, "msg:" + currentMessage.body);
				AppLogger.log(logTag, "delay:" + currentMessage.delaySeconds);
				AppLogger.log(logTag, "rtype:" + currentMessage.navCommand);

				// When the engine is null, this start only creates it, and the message it carried
				// is not spoken.
				if (tts == null) {
					tts = new TextToSpeech(appContext, this);
				} else {
					startTtsSpeech();
				}
			}
		}
		
		// START_STICKY asks the system to restart the service after it is killed, with the null
		// intent handled above.
		return START_STICKY;
}
}
