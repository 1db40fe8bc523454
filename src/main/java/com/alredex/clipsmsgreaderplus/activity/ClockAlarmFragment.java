/*
 * Settings page for spoken clock alerts: five checkboxes mirror boolean AppPrefs keys and a button
 * runs a test alert. onCreateView inflates the layout, binds the views and only then loads the
 * saved states, since loadCheckStates writes into the bound boxes and creates prefs. A click on a
 * clock box saves its new state and starts VoiceWatchService with act "seton" so it picks up the
 * change; the calendar box only saves its preference. The test button checks paired Bluetooth
 * devices, then needs the service-enabled preference before asking the service for "test".
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.BtDeviceFilter;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothController;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothDialogs;
import com.alredex.clipsmsgreaderplus.util.AdsHelper;
import com.alredex.clipsmsgreaderplus.svcrcv.VoiceWatchService;

public class ClockAlarmFragment extends Fragment implements View.OnClickListener {

    CheckBox hourBox;
    CheckBox halfHourBox;
    CheckBox quarterHourBox;
    CheckBox currentBox;
    CheckBox calendarBox;
    Button testButton;
    AppPrefs prefs;
     
	/**
	 * Defaults when nothing is saved: hourly and current-time alerts on, 30-minute, 15-minute and
	 * calendar alerts off. Creates prefs on first use, which onClick then relies on.
	 */
	private void loadCheckStates() {
		if (null == prefs) {
			prefs = new AppPrefs(getActivity());
		}
		boolean st = prefs.getBoolean(AppPrefs.clockAlertEvrHourKey, true);
		hourBox.setChecked(st);
		st = prefs.getBoolean(AppPrefs.clockAlertEvr30MinKey, false);
		halfHourBox.setChecked(st);
		st = prefs.getBoolean(AppPrefs.clockAlertEvr15MinKey, false);
		quarterHourBox.setChecked(st);
		st = prefs.getBoolean(AppPrefs.clockAlertCurrKey, true);
		currentBox.setChecked(st);
		st = prefs.getBoolean(AppPrefs.calendarKey, false);
		calendarBox.setChecked(st);
	}
	
	/**
	 * Registers this fragment as click listener on all six views, so every tap goes through
	 * onClick and is told apart by view id.
	 */
	private void bindViews(View v) {
        testButton = (Button)v.findViewById(R.id.btn_alarmclocktest);
        testButton.setOnClickListener(this);

        hourBox =(CheckBox)v.findViewById(R.id.cb_clockalert_hour);
        hourBox.setOnClickListener(this);
        halfHourBox =(CheckBox)v.findViewById(R.id.cb_clockalert_30min);
        halfHourBox.setOnClickListener(this);
        quarterHourBox =(CheckBox)v.findViewById(R.id.cb_clockalert_15min);
        quarterHourBox.setOnClickListener(this);
        currentBox =(CheckBox)v.findViewById(R.id.cb_clockalert_curr);
        currentBox.setOnClickListener(this);
        calendarBox = (CheckBox)v.findViewById(R.id.cb_cal_alarm);
        calendarBox.setOnClickListener(this);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.clockalarmfragment, container, false);
        bindViews(v);
        loadCheckStates();    
        // On devices matched by BtDeviceFilter the calendar row is hidden, so its checkbox can't
        // be changed here.
        if (BtDeviceFilter.deviceMatched) {
        	LinearLayout calLayout = (LinearLayout) v.findViewById(R.id.cal_alarm_layout);
        	if (calLayout != null) {
        		calLayout.setVisibility(View.GONE);
        	}
        }
        AdsHelper.showAd(v);
        return v;
    }
    
    public void onClick(View v) {
    	AppLogger.log("ClockAlarmFragment", "onClick");
    	// Read on every click but used only by the test button; prefs is non-null here because
    	// loadCheckStates ran in onCreateView.
    	boolean svcEnabled = prefs.getBoolean(AppPrefs.serviceEnabledKey, false);
    	switch (v.getId()) {
    	case R.id.cb_clockalert_hour:
    		{
    		// A CheckBox toggles before its click listener runs, so isChecked() already holds the
    		// new value.
    		boolean val = hourBox.isChecked();
    		AppLogger.log("ClockAlarmFragment", "new val : " + val); 
    		prefs.putBoolean(AppPrefs.clockAlertEvrHourKey, val);
       		Intent i = new Intent(this.getActivity(), VoiceWatchService.class);
    		i.putExtra("act", "seton");   //  update setting.
     		getActivity().startService(i);
    		}
    		break;
    	case R.id.cb_clockalert_30min:
    		{
    		boolean val = halfHourBox.isChecked();
    		AppLogger.log("ClockAlarmFragment", "new val : " + val); 
    		prefs.putBoolean(AppPrefs.clockAlertEvr30MinKey, val);
       		Intent i = new Intent(this.getActivity(), VoiceWatchService.class);
    		i.putExtra("act", "seton");   //  update setting.
     		getActivity().startService(i);
    		}
    		break;
    	case R.id.cb_clockalert_15min:
    		{
    		boolean val = quarterHourBox.isChecked();
    		AppLogger.log("ClockAlarmFragment", "new val : " + val); 
    		prefs.putBoolean(AppPrefs.clockAlertEvr15MinKey, val);
       		Intent i = new Intent(this.getActivity(), VoiceWatchService.class);
    		i.putExtra("act", "seton");   //  update setting.
     		getActivity().startService(i);
    		}
    		break;
    	case R.id.cb_clockalert_curr:
    		{
    		boolean val = currentBox.isChecked();
    		AppLogger.log("ClockAlarmFragment", "new val : " + val); 
    		prefs.putBoolean(AppPrefs.clockAlertCurrKey, val);
       		Intent i = new Intent(this.getActivity(), VoiceWatchService.class);
    		i.putExtra("act", "seton");   //  update setting.
     		getActivity().startService(i);
    		}
    		break;
    	case R.id.cb_cal_alarm:
    		{
        	boolean val = calendarBox.isChecked();
        	AppLogger.log("ClockAlarmFragment", "new val : " + val); 
        	// Unlike the clock boxes, no intent goes to VoiceWatchService after this change.
        	prefs.putBoolean(AppPrefs.calendarKey, val);
    		}
    		break;
    	case R.id.btn_alarmclocktest:
    		{
    		// A non-zero code from checkPairedDevices is shown by BluetoothDialogs as an error
    		// dialog and no test runs.
    		int error = BluetoothController.checkPairedDevices(v.getContext());

    		if (error != 0) {
    			BluetoothDialogs.startErrorDialog(v.getContext(), error);
    		} else {
    			if (svcEnabled) {
    				Intent i = new Intent(this.getActivity(), VoiceWatchService.class);
    				i.putExtra("act", "test");
    				getActivity().startService(i);
    			} else {
    				// The test is refused with a short toast while the service-enabled preference
    				// is false, which is also its default.
    				Toast.makeText(getActivity(), getString(R.string.error_enable_service), Toast.LENGTH_SHORT).show();
    			}
    		}
    		break;
    		}
    	default:
    		break;
    	}
    }
}
