/*
 * Main settings screen: a toggle that starts or stops the reading service, several checkboxes that
 * each mirror one boolean in AppPrefs, and a dialog for TTS speed. onCreateView binds the views,
 * with this fragment as their shared click listener, and then fills them from preferences;
 * onResume fills them again so changes made elsewhere appear. onClick dispatches on the view id
 * and writes the new checked state straight back to AppPrefs. The toggle's shown state comes from
 * whether ClipsMsgReaderService is actually running, not from the saved flag.
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothController;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothDialogs;
import com.alredex.clipsmsgreaderplus.media.MediaButtonMonitorService;
import com.alredex.clipsmsgreaderplus.media.MediaNotifier;
import com.alredex.clipsmsgreaderplus.nls.NotificationRelay;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.clipsmsgreaderplus.util.AdsHelper;
import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;

public class MainFragment extends Fragment implements View.OnClickListener {

	ToggleButton serviceToggle;
	CheckBox onMusicBox;
	CheckBox onCallBox;
	CheckBox vibrateModeBox;
	CheckBox devConnectedBox;
	CheckBox callerIdBox;
	Button ttsSpeedButton;
	LinearLayout ttsSpeedLayout;
	/**
	 * ttsSpeed is the stored index shown as selected when the dialog opens.
	 */
	int ttsSpeed;
	/**
	 * Holds the row the user taps and is saved only on OK, so Cancel leaves the preference
	 * unchanged.
	 */
	int pendingTtsSpeed;
	/**
	 * Created lazily in onCreateView and kept when the view is recreated.
	 */
	AppPrefs settings;
	
	/**
	 * Every default here is true, so keys that have never been written show as checked.
	 */
	private void loadCheckboxStates() {
						
		// set initial state of service toggle button according to running status of service
		boolean serviceEnabled = isServiceRunning();  
		// Mirrors the live service rather than serviceEnabledKey, so a service that stopped
		// outside this screen shows as off.
		serviceToggle.setChecked(serviceEnabled);

		// get the 'workOnConnected' value from preference
		boolean workOnConnected = settings.getBoolean(AppPrefs.workOnConnectedKey, true);
		devConnectedBox.setChecked(workOnConnected);
		
		boolean bTtsCallerId = settings.getBoolean(AppPrefs.ttsCallerIdKey, true);
		callerIdBox.setChecked(bTtsCallerId);

		boolean bTtsOnMusic = settings.getBoolean(AppPrefs.ttsOnMusicKey, true);
		onMusicBox.setChecked(bTtsOnMusic);
		
		boolean bTtsOnCall = settings.getBoolean(AppPrefs.ttsOnCallKey, true);
		onCallBox.setChecked(bTtsOnCall);
		
		boolean bTtsOnMuteVibMode = settings.getBoolean(AppPrefs.ttsOnMuteVibModeKey, true);
		vibrateModeBox.setChecked(bTtsOnMuteVibMode);
	}

	/**
	 * The default index is 2 when nothing is stored. The saved int is a position in
	 * tts_speed_entries: choosing the fourth label saves 3.
	 */
	private void showSpeedDialog() {
		String[] speedLabels = getResources().getStringArray(R.array.tts_speed_entries);

		ttsSpeed = settings.getInt(AppPrefs.ttsSpeedKey, 2);
		pendingTtsSpeed = ttsSpeed;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
        builder.setTitle(getString(R.string.tts_speed_title));

        // Tapping a row only records its index; nothing is persisted until the positive button.
        builder.setSingleChoiceItems(speedLabels, ttsSpeed, new DialogInterface.OnClickListener() {
            
        	public void onClick(DialogInterface dialog, int index)
            {    
        		pendingTtsSpeed = index;
				AppLogger.log("MainFragment","Set Value " + pendingTtsSpeed);
            }});
 
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){           
            public void onClick(DialogInterface dialog, int id)
            {    
                AppLogger.log("MainFragment","Set Value " + pendingTtsSpeed);
                settings.putInt(AppPrefs.ttsSpeedKey, pendingTtsSpeed);
            }
       });                
        builder.setNegativeButton(android.R.string.cancel, null);
        // show() returns at once, so the caller continues while the dialog is still open.
        builder.show();
	}
	
	/**
	 * Every control shares this fragment as its listener, so each bound id is routed through the
	 * switch in onClick.
	 */
	private void bindViews(View layout){
		
		serviceToggle = (ToggleButton) layout.findViewById(R.id.tb_service_enable);
		serviceToggle.setOnClickListener(this);
				
		onMusicBox = (CheckBox) layout.findViewById(R.id.cb_tts_onmusic);
		onMusicBox.setOnClickListener(this);
		
		devConnectedBox = (CheckBox) layout.findViewById(R.id.cb_work_dev_connected);
		devConnectedBox.setOnClickListener(this);
		
		callerIdBox = (CheckBox) layout.findViewById(R.id.cb_tts_tts_callerid);
		callerIdBox.setOnClickListener(this);

		onCallBox = (CheckBox) layout.findViewById(R.id.cb_tts_oncall);
		onCallBox.setOnClickListener(this);
				
		vibrateModeBox = (CheckBox) layout.findViewById(R.id.cb_tts_onmutevibmode);
		vibrateModeBox.setOnClickListener(this);

  		// The row and its button both open the speed dialog.
  		ttsSpeedLayout = (LinearLayout) layout.findViewById(R.id.ll_tts_speed);
  		ttsSpeedLayout.setOnClickListener(this);

  		ttsSpeedButton = (Button) layout.findViewById(R.id.tts_speed_set);
  		ttsSpeedButton.setOnClickListener(this);
	}
	
	
	/**
	 * Matches the running service by its full class-name string, so moving or renaming
	 * ClipsMsgReaderService means updating this literal as well.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService".equals(service.service.getClassName()))
				return true;
		}

		return false;
	}

	/**
	 * Returns "V" followed by the package's versionName, or an empty string if the lookup throws
	 * NameNotFoundException.
	 */
	private String getAppVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionName = "V" + versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	private void showAppVersion(View v) {
		// display app version
		((TextView) v.findViewById(R.id.app_version)).setText(getAppVersionName(v.getContext()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.mainfragment, container, false);			

		// init here
		if (settings == null) {
			settings = new AppPrefs(getActivity());
		}

		bindViews(v);
		// Views must be bound first, because loadCheckboxStates writes into the fields that
		// bindViews sets.
		loadCheckboxStates();
		showAppVersion(v);
		AdsHelper.showAd(v);
		return v;
	}	

	public void onClick(View v) {
		int vId = v.getId();
		
		switch (vId) {

			case R.id.tb_service_enable: { 
				
				// When onClick runs, isChecked already holds the toggled value.
				boolean newVal = serviceToggle.isChecked();
				AppLogger.log("MainFragment", "new val : " + newVal);

				// for the start service, the bluetooth must be enabled and correct device.
				if (newVal){ 
					// A non-zero code shows the matching error dialog, reverts the toggle and
					// returns before the preference or the services change.
					int error = BluetoothController.checkPairedDevices(v.getContext());
					if (error != 0){
						BluetoothDialogs.startErrorDialog(v.getContext(), error);						
						serviceToggle.setChecked(false);
						return;
					} else {
						NotificationRelay.isNotificationListenerEnabled(getActivity());
					}
				}

				// MessageFragment reads this saved flag before it replays a test message.
				settings.putBoolean(AppPrefs.serviceEnabledKey, newVal);
				
				if (newVal) {
					// Starting sends type 77 with a fixed name and message; the media-button
					// monitor is started alongside it and stopped with it below.
					Intent startIntent = new Intent(getActivity(), ClipsMsgReaderService.class);
					startIntent.putExtra("type", 77);
					startIntent.putExtra("name", "Start Service");
					startIntent.putExtra("msg", "Start Service");
					getActivity().startService(startIntent);

					Intent monitorIntent = new Intent(getActivity(), MediaButtonMonitorService.class);
					getActivity().startService(monitorIntent);

				} else {						
					// The media notification is cancelled before both services are stopped.
					MediaNotifier.cancelNotification(v.getContext());
					Intent startIntent = new Intent(getActivity(), ClipsMsgReaderService.class);
					getActivity().stopService(startIntent);
					
					Intent monitorIntent = new Intent(getActivity(), MediaButtonMonitorService.class);
					getActivity().stopService(monitorIntent);
				}
				break;
			}
			
			case R.id.cb_work_dev_connected: {					
				boolean newVal = devConnectedBox.isChecked();				
				AppLogger.log("MainFragment", "new val : " + newVal);
				settings.putBoolean(AppPrefs.workOnConnectedKey, newVal);
				break;
			}
			
			case R.id.cb_tts_onmusic: {					
				boolean newVal = onMusicBox.isChecked();
				AppLogger.log("MainFragment", "new val : " + newVal);
				settings.putBoolean(AppPrefs.ttsOnMusicKey, newVal);
				break;
			}

			case R.id.cb_tts_oncall: {					
				boolean newVal = onCallBox.isChecked();
				AppLogger.log("MainFragment", "new val : " + newVal);
				settings.putBoolean(AppPrefs.ttsOnCallKey, newVal);
				break;
			}
			
			case R.id.cb_tts_onmutevibmode: {					
				boolean newVal = vibrateModeBox.isChecked();
				AppLogger.log("MainFragment", "new val : " + newVal);
				settings.putBoolean(AppPrefs.ttsOnMuteVibModeKey, newVal);
				break;
			}
			
			case R.id.cb_tts_tts_callerid: {
				boolean newVal = callerIdBox.isChecked();
				AppLogger.log("MainFragment", "new val : " + newVal);		
				settings.putBoolean(AppPrefs.ttsCallerIdKey, newVal);
				break;
			}			

			// loadCheckboxStates runs while the speed dialog is still open and refreshes the
			// toggle and checkboxes; the speed itself is saved later by the OK handler.
			case R.id.ll_tts_speed:
			case R.id.tts_speed_set:
				showSpeedDialog();
				loadCheckboxStates();
				break;

			default: break;
		}

		return;
	}	

	@Override
	public void onResume() {
		super.onResume();

		AppLogger.log("MainFragment", "onResume");		
		// Each return to the screen re-reads the service state and every preference, picking up
		// changes made elsewhere.
		loadCheckboxStates();
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLogger.log("MainFragment", "onPause");		
	}
}
