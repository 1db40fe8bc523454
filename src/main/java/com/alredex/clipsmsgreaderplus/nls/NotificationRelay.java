/*
 * Shared helpers for the notification listener and accessibility paths: extracting notification
 * text, forwarding a message to ClipsMsgReaderService, and checking or requesting the user's
 * access grants. Each access check reads a secure setting that lists the enabled listeners or
 * accessibility services, and tests whether that list contains the app's package name. The request
 * and toggle entry points choose the listener path on API 18 and later and the accessibility path
 * below that. They then show NotificationAccessDialog, whose OK button calls openAccessSettings
 * with the same boolean to open the matching system settings screen.
 */
package com.alredex.clipsmsgreaderplus.nls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * NotificationListenerService, AccessibilityService で取得した情報の処理の共通部分
 */
public class NotificationRelay {
    /**
     * RemoteViews の内部アクションをリフレクションで走査し、テキスト(type 10)の値を取り出す
     */
    public static String extractRemoteViewText(StatusBarNotification sbn) {
        // Stays null if no action matches. If several actions have type 10, each one overwrites
        // text, so the last match in the list is returned.
        String text = null;
        try {
            Notification notification = sbn.getNotification();
            // A null content view makes the next call throw. The catch below handles it, and the
            // method returns null.
            RemoteViews contentView = notification.contentView;
            Class secretClass = contentView.getClass();

            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                // Only the field named mActions is read. It is not public, so access has to be
                // forced before reading the action list.
                if (!outerFields[i].getName().equals("mActions")) continue;

                outerFields[i].setAccessible(true);

                @SuppressWarnings("unchecked")
                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(contentView);
                for (Object action : actions) {
                    Object innervalue = null;
                    Integer type = null;
                    // Each action object's own declared fields are searched by name for "value"
                    // and "type". Fields inherited from a superclass are not visited.
                    for (Field field : action.getClass().getDeclaredFields()) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            innervalue = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        }
                    }
                    if (type != null && type == 10) {
                        text = innervalue.toString();
                    }
                } // actions.each
            } // members.each
        } catch (Exception e) {
            // Any reflection or cast failure is printed and swallowed. The method returns whatever
            // text was set before the failure, or null.
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Callback target for the dialog's cancel button.
     */
    public static void noOp() {
    }

    /**
     * A null msg starts nothing. Otherwise the service receives the type under "type", the sender
     * name under "name" and the body under "msg". If the service is already running, it gets the
     * new intent through another onStartCommand call.
     */
    public static void sendToReaderService(Context context, TtsMsgEntity msg) {
        if (msg != null) {
            Intent intent = new Intent(context, ClipsMsgReaderService.class);
            intent.putExtra("type", msg.messageType);
            intent.putExtra("name", msg.senderName);
            intent.putExtra("msg", msg.body);

            context.startService(intent);
        }
    }

    /**
     * Notification Listener/Accessibility Applicationの権限状態を確認して、ダイアログ表示
     * @param activity
     */
    public static void requestAccess(FragmentActivity activity) {
        // Each branch shows its dialog only when the corresponding access is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationRelay.requestNotificationAccess(activity);
        } else {
            NotificationRelay.requestAccessibilityAccess(activity);
        }
    }

    /**
     * 権限の実際の設定画面を開く
     *
     * @param activity
     * @param notificationListener
     */
    public static void openAccessSettings(FragmentActivity activity, boolean notificationListener) {

        // true opens the notification listener settings; false opens the accessibility settings.
        if (notificationListener) {
            openNotificationListenerSettings(activity);
        } else {
            openAccessibilitySettings(activity);
        }
    }

    // =======================
    // for NotificationListenerService
    public static boolean isNotificationListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        // This setting is a colon-separated list of flattened component names. The check is a
        // plain substring test for the package name, and a null or empty setting means not
        // enabled.
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");

        if (!TextUtils.isEmpty(flat)) {
            return flat.contains(pkgName);
        }

        return false;
    }
    public static void requestNotificationAccess(FragmentActivity activity) {
        if (!isNotificationListenerEnabled(activity)) {
            // Passing true makes the dialog's OK button open the notification listener settings.
            NotificationAccessDialog dialog = NotificationAccessDialog.newInstance(true, activity.getString(R.string.pref_nls_setting));
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    // ========================
    // for AccessibilityService
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String pkgName = context.getPackageName();
        // Same substring test as the listener check, applied to the enabled accessibility services
        // list.
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        if (TextUtils.isEmpty(enabledServicesSetting)) {
            return false;
        } else {
            return enabledServicesSetting.contains(pkgName);
        }
    }
    public static void requestAccessibilityAccess(FragmentActivity activity) {
        if (!isAccessibilityServiceEnabled(activity)) {
            NotificationAccessDialog dialog = NotificationAccessDialog.newInstance(false, activity.getString(R.string.pref_abs_setting));
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    // ===========================================================

    public static void showAccessToggleDialog(FragmentActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationRelay.showNotificationToggleDialog(activity);
        } else {
            NotificationRelay.showAccessibilityToggleDialog(activity);
        }
    }

    public static void showNotificationToggleDialog(FragmentActivity activity) {
        // Unlike requestNotificationAccess, this always shows the dialog. Only the message depends
        // on state: the "unsetting" text when enabled and the "setting" text otherwise. OK opens
        // the same settings screen in both cases.
        boolean enabled = isNotificationListenerEnabled(activity);

        String message = activity.getString(R.string.pref_nls_unsetting);
        if (!enabled) {
            message = activity.getString(R.string.pref_nls_setting);
        }

        NotificationAccessDialog dialog = NotificationAccessDialog.newInstance(true, message);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }
    public static void showAccessibilityToggleDialog(FragmentActivity activity) {
        boolean enabled = isAccessibilityServiceEnabled(activity);
        String message = activity.getString(R.string.pref_abs_unsetting);
        if (!enabled) {
            message = activity.getString(R.string.pref_abs_setting);
        }

        NotificationAccessDialog dialog = NotificationAccessDialog.newInstance(false, message);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    // =================
    public static void openNotificationListenerSettings(FragmentActivity activity) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // The request code comes back in the calling activity's onActivityResult once the settings
        // screen closes. The accessibility variant uses a separate code.
        activity.startActivityForResult(intent, 2222);
    }

    public static void openAccessibilitySettings(FragmentActivity activity) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        activity.startActivityForResult(intent, 2223);
    }

    // ===================================================================
    public static class NotificationAccessDialog extends DialogFragment {
        /**
         * The values are stored as fragment arguments instead of fields, so they survive the
         * fragment being re-created by the framework.
         */
        public static NotificationAccessDialog newInstance(boolean isNotification, String msg) {
            NotificationAccessDialog frag = new NotificationAccessDialog();

            Bundle args = new Bundle();
            args.putBoolean("type", isNotification);
            args.putString("message", msg);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads back the "type" and "message" keys written by newInstance.
            final Boolean notificationListener = getArguments().getBoolean("type");
            String msg = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.nls_set_title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // getActivity() is evaluated at click time, so it refers to
                                    // the activity currently hosting the fragment.
                                    openAccessSettings(getActivity(), notificationListener);
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    noOp();
                                }
                            }
                    )
                    .create();
        }
    }
}
