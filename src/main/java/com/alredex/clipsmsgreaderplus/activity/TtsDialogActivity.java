package com.alredex.clipsmsgreaderplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.alredex.clipsmsgreaderplus.R;

/**
 * Started by ClipsMsgReaderService with extra "TYPE": 1 when the TTS engine lacks the phone's
 * language, 2 when the engine failed to start. OK opens the system's text-to-speech settings;
 * every way out of the dialog finishes the activity.
 */
public class TtsDialogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_dialog);

		// A missing extra defaults to 1, the missing-language text. Any other value, including 2,
		// gives the init-failure text.
		int msgId = (getIntent().getIntExtra("TYPE", 1) == 1) ? R.string.tts_lang_missing : R.string.tts_init_failed;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.nb_k1_64);
		builder.setTitle(R.string.app_name);
		builder.setMessage(msgId);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// finish() follows right away, so going back from the settings screen does not
				// return to this dialog.
				startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		// Back or an outside tap cancels the dialog; without this listener the activity would stay
		// open with no dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}
}
