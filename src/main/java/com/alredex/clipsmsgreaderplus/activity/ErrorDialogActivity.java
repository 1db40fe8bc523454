package com.alredex.clipsmsgreaderplus.activity;

import android.os.Bundle;

import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothDialogs;

public class ErrorDialogActivity extends android.support.v7.a.d {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_dialog);
		// Shows the error dialog with code 1 as soon as the activity is created.
		BluetoothDialogs.showErrorDialog(this, 1);
	}

}
