package com.alredex.clipsmsgreaderplus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothDialogs;

public class ErrorDialogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_dialog);
		// Shows the error dialog for the code startErrorDialog passed in "BT_ERROR" (1 when absent)
		// as soon as the activity is created.
		BluetoothDialogs.showErrorDialog(this, getIntent().getIntExtra("BT_ERROR", 1));
	}

}
