/*
 * Shows the Bluetooth error and message-deletion dialogs, and sends the user to the system
 * Bluetooth settings. showErrorDialog maps BluetoothController result codes, plus code 5, onto a
 * toast or a settings dialog. Each shown error ends by finishing the calling activity.
 * startErrorDialog starts ErrorDialogActivity with the code in the "BT_ERROR" extra, so it can be
 * called from any context.
 */
package com.alredex.clipsmsgreaderplus.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.activity.ErrorDialogActivity;

public class BluetoothDialogs {


    public static String btErrorAction = "com.clips.bt.ACTION_BT_ERROR";

    private static final String logTag = BluetoothDialogs.class.getSimpleName();

    // Asks whether the saved messages should be deleted
    public static void  showDeleteMessageDialog(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.nb_k1_64);
        builder.setTitle(R.string.menu_del_msg);
        builder.setMessage(R.string.dialog_del_msg);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK wipes the saved messages through AppPrefs; Cancel only closes the dialog.
                AppPrefs.clearSavedMessages(activity);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();

    }

    public static void showErrorDialog(Activity activity, int errorCode)
    {
        // 0 means no error, so nothing is logged or shown. Code 2 (A2DP off) and any other
        // unlisted code are logged but show no UI and do not finish the activity.
        if (errorCode != 0) {
            AppLogger.logError(logTag, "Error no. " + errorCode );
        }

        switch (errorCode){
            case 0:
                break;
            case 4:
                Toast.makeText(activity, activity.getText(R.string.error_bt_not_supportrd), Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case 3:
                showBluetoothDialog(activity, 3);
                break;
            case 5:
                Toast.makeText(activity, activity.getText(R.string.error_bt_fundtion_disabled), Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case 1:
                showBluetoothDialog(activity, 1);
                break;
        }
    }

    // Opens the system Bluetooth settings
    public static void openBluetoothSettings(final Context context)
    {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    private static final void showBluetoothDialog(final Activity activity, final int dlgId)
    {
        // Any dlgId other than 1 gets the not-paired message; the only callers pass 1 or 3.
        int msgId = (dlgId == 1) ? R.string.error_bt_is_not_on : R.string.error_bt_is_not_pairing;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.nb_k1_64);
        builder.setTitle(R.string.bt_setting_title);
        builder.setMessage(msgId);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Each way out of this dialog finishes the activity: OK after opening
                        // settings, Cancel, and cancel by back press or by touching outside.
                        openBluetoothSettings(activity);

                        activity.finish();
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                }
        );

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });

        builder.create().show();
    }

    public static void startErrorDialog(Context ctx,  int error)
    {
        Intent dialogIntent = new Intent(ctx, ErrorDialogActivity.class);
        dialogIntent.putExtra("BT_ERROR", error);
        // NEW_TASK lets a non-activity context such as a service start the activity. CLEAR_TOP
        // removes activities above an existing ErrorDialogActivity in the task.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(dialogIntent);
    }


}
