/*
 * Message-source screen: checkboxes choose which sources are read aloud, each stored as its own
 * boolean in AppPrefs; one button replays the last saved message through ClipsMsgReaderService and
 * another opens the notification-access dialog. onCreateView resets the static log settings, binds
 * the views with this fragment as click listener, loads the checkbox states and hides the
 * sns_band_layout row when BtDeviceFilter.deviceMatched is set. The test button checks the paired
 * Bluetooth devices and the service-enabled flag that MainFragment saves. When live logging is on,
 * a receiver registered in onResume and removed in onPause prepends notification events to a log
 * view.
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alredex.clipsmsgreaderplus.BtDeviceFilter;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothController;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothDialogs;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.clipsmsgreaderplus.nls.NotificationRelay;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.clipsmsgreaderplus.util.AdsHelper;
import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.common.util.ContactFormat;

public class MessageFragment extends Fragment implements View.OnClickListener {

	private Button testButton;
	private CheckBox readSmsBox;
	private CheckBox kakaoTalkBox;
	private CheckBox lineBox;
	private CheckBox wechatBox;
	private CheckBox bandBox;
	private CheckBox telegramBox;
	private Button nlsSetButton;
	
	/**
	 * Both statics are reset in onCreateView on every view creation and are shared by all instances.
	 * With liveLogEnabled false, the receiver is not registered and the nls_test block is hidden.
	 */
	private static String broadcastAction;
	private static boolean liveLogEnabled;
	
	private NotificationLogReceiver logReceiver;
	private TextView logView;
	
	private AppPrefs settings;
	
	/**
	 * SMS/MMS reading defaults to on; every other source defaults to off until the user enables
	 * it.
	 */
	private void loadCheckboxStates() {
			
		// Read from preferences

		boolean readSmsState = settings.getBoolean(AppPrefs.readSmsMmsKey, true);
		readSmsBox.setChecked(readSmsState);
		
		boolean readKakaoTalk = settings.getBoolean(AppPrefs.readKakaoTalkKey, false);
		kakaoTalkBox.setChecked(readKakaoTalk);
		
		boolean readBand = settings.getBoolean(AppPrefs.readBandKey, false);
		bandBox.setChecked(readBand);
		
		boolean readTelegram = settings.getBoolean(AppPrefs.readTelegramKey, false);
		telegramBox.setChecked(readTelegram);

		boolean readLine = settings.getBoolean(AppPrefs.readLineKey, false);
		lineBox.setChecked(readLine);

		boolean readWeChat = settings.getBoolean(AppPrefs.readWeChatKey, false);
		wechatBox.setChecked(readWeChat);
	}
	
	/**
	 * Defaults when nothing was saved are type SMS_RECEIVED, an empty sender and the no_sms text.
	 */
	private void sendTestNotification(){

		// replay the last received message through ClipsMsgReaderService
		int msgType = settings.getInt(AppPrefs.lastMsgTypeKey, TtsMsgEntity.SMS_RECEIVED);
		
		// An empty sender skips the contact lookup and sends an empty name.
		String sender = settings.getString(AppPrefs.lastMsgSenderKey, "");
		String defaultContent = settings.getString(AppPrefs.lastMsgMsgKey, getString(R.string.no_sms));
		
		String name;
		if ((sender != null) && (sender.length() > 0)){
			// The looked-up name is kept only for a non-numeric sender; an all-digit sender is
			// replaced by ContactFormat.spaceDigits applied to the raw sender.
			name = ContactFormat.findContactName(getActivity(), sender);
			
			// if sender is numeric, 
			if ((sender != null) && (ContactFormat.isNumeric(sender))){
				// need some formatting to help TTS read it properly.
				name = ContactFormat.spaceDigits(sender);
			}
		} else {
			name = "";
		}
		
		// Uses the same extras as MainFragment's start intent (type, name, msg), filled here from
		// the saved last message.
		Intent startIntent = new Intent(getActivity(), ClipsMsgReaderService.class);
		startIntent.putExtra("type", msgType);
		startIntent.putExtra("name", name);
		startIntent.putExtra("msg", defaultContent);
		getActivity().startService(startIntent);
	}
	
	/**
	 * logView is bound only while live logging is on and stays null otherwise.
	 */
	private void bindViews(View v) {

		testButton = (Button) v.findViewById(R.id.btn_testreadsms);
		readSmsBox = (CheckBox) v.findViewById(R.id.cb_read_sms);
		kakaoTalkBox = (CheckBox) v.findViewById(R.id.cb_read_sns_kakaotalk);
		bandBox = (CheckBox) v.findViewById(R.id.cb_read_sns_band);
		lineBox = (CheckBox) v.findViewById(R.id.cb_read_sns_line);
		wechatBox = (CheckBox) v.findViewById(R.id.cb_read_sns_wechat);
		nlsSetButton = (Button) v.findViewById(R.id.btn_nls_set);
		telegramBox = (CheckBox) v.findViewById(R.id.cb_read_sns_telegram);

		testButton.setOnClickListener(this);
		readSmsBox.setOnClickListener(this);
		kakaoTalkBox.setOnClickListener(this);
		bandBox.setOnClickListener(this);
		lineBox.setOnClickListener(this);
		wechatBox.setOnClickListener(this);
		nlsSetButton.setOnClickListener(this);
		telegramBox.setOnClickListener(this);
		
		// nls test
		View testLayout = v.findViewById(R.id.nls_test);
		if (liveLogEnabled){
			logView = (TextView) v.findViewById(R.id.textView);			
		} else {
			testLayout.setVisibility(View.GONE);
		}
	} 	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		broadcastAction = "com.alredex.clipsmsgreaderplus.NOTI_BROADCAST_ACTION";
		liveLogEnabled = false;

		View v = inflater.inflate(R.layout.messagefragment, container, false);

		// init here
		if (settings == null) {
			settings = new AppPrefs(getActivity());
		}

		bindViews(v);
		loadCheckboxStates();
		
		// check band layout
		if (BtDeviceFilter.deviceMatched){
			LinearLayout bandLayout = (LinearLayout)v.findViewById(R.id.sns_band_layout);
			View bandSepView = v.findViewById(R.id.sns_band_layout_sep);
			
			if (bandLayout != null){
				bandLayout.setVisibility(View.GONE);
			}

			if (bandSepView != null){
				bandSepView.setVisibility(View.GONE);
			}
		}
		
		AdsHelper.showAd(v);
		return v;
	}	
	
	public void onClick(View v) {

		AppLogger.log("MessageFragment","onClick");

		int vId = v.getId();
		boolean newVal;
		// Read once per click; the false default means a flag that was never saved counts as
		// disabled.
		boolean serviceEnabled = settings.getBoolean(AppPrefs.serviceEnabledKey, false);
		
		switch (vId) {

			case R.id.btn_testreadsms: {
				
				// A non-zero code shows the error dialog and returns before the service-enabled
				// check.
				int error = BluetoothController.checkPairedDevices(v.getContext());
				if (error != 0){
					BluetoothDialogs.startErrorDialog(v.getContext(), error);
					return;
				}
				
				// The message is replayed only if the service was switched on in MainFragment;
				// otherwise a toast asks the user to enable it.
				if (serviceEnabled) {
					sendTestNotification();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.error_enable_service),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case R.id.cb_read_sms: {
				newVal = readSmsBox.isChecked();
				settings.putBoolean(AppPrefs.readSmsMmsKey, newVal);
				break;
			}
			
			case R.id.cb_read_sns_kakaotalk: {
				newVal = kakaoTalkBox.isChecked();
				settings.putBoolean(AppPrefs.readKakaoTalkKey, newVal);
				break;
			}
			
			case R.id.cb_read_sns_band: {
				newVal = bandBox.isChecked();
				settings.putBoolean(AppPrefs.readBandKey, newVal);
				break;
			}

			case R.id.cb_read_sns_line: {
				newVal = lineBox.isChecked();
				settings.putBoolean(AppPrefs.readLineKey, newVal);
				break;
			}

			case R.id.cb_read_sns_telegram: {
				newVal = telegramBox.isChecked();
				settings.putBoolean(AppPrefs.readTelegramKey, newVal);
				break;
			}

			case R.id.cb_read_sns_wechat: {
				newVal = wechatBox.isChecked();
				settings.putBoolean(AppPrefs.readWeChatKey, newVal);
				break;
			}
			
			case R.id.btn_nls_set: {
				NotificationRelay.showAccessToggleDialog(getActivity());					
				break;
			}			

			default: break;
		}

		return;
	}	

	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registration and the unregister in onPause() depend on the same static flag. It must not
		// change in between, since unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		if (liveLogEnabled){
		
	    	// A fresh receiver is created on each resume, and the unregister in onPause removes
	    	// that same instance.
	    	logReceiver = new NotificationLogReceiver();
	    	IntentFilter intentFilter = new IntentFilter();
	    	intentFilter.addAction(broadcastAction);
	    	
	    	getActivity().registerReceiver(logReceiver, intentFilter);
		}		
	}

	@Override
	public void onPause() {
		super.onPause();
		if (liveLogEnabled){
			getActivity().unregisterReceiver(logReceiver);
		}
	}
	
	/** Prepends received notification events to the log view.
	 */
	class NotificationLogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (liveLogEnabled){
		        // The newest event goes on top: the new line is placed before the existing text,
		        // so receiving "b" while the view holds "a\n" gives "b\na\n".
		        String log = intent.getStringExtra("notification_event") + "\n";
		        log = log + logView.getText();
		        logView.setText(log);
			}			
		}
	}
}
