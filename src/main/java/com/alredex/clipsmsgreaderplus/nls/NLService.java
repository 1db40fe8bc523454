/*
 * Receives each posted status bar notification, pulls a title and body from it, tags it with a
 * message type chosen by the source app's package, and passes it to
 * NotificationRelay.sendToReaderService. On API 19 and later, the text comes from the
 * notification's extras bundle. On API 18, only the title can be recovered, by
 * NotificationRelay.extractRemoteViewText, and only when the ticker is empty. Older releases show
 * a warning toast and relay nothing.
 */
package com.alredex.clipsmsgreaderplus.nls;

import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;

/**
 * Notification Listener(NLS)をサポートするAndroid 4.3以上のAndroid機器で有効なサービス
 */
public class NLService extends NotificationListenerService {

    /**
     * Log tag, used only for the unsupported-version warning.
     */
    private String tag = "NLS";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = getBaseContext().getPackageName();
        String sourcePackage = sbn.getPackageName();
        CharSequence tickerText = sbn.getNotification().tickerText;
        // The ticker is used only as the emptiness test in the API 18 branch.
        String ticker = tickerText == null ? null : tickerText.toString();

        String body = null;
        String title = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4 or later
            Bundle extras = sbn.getNotification().extras;
            if (extras != null) {
                // These keys hold the same strings as Notification.EXTRA_TITLE and EXTRA_TEXT. A
                // missing key leaves the value null, and that null is carried into the message.
                CharSequence titleText = extras.getCharSequence("android.title");
                title = titleText == null ? null : titleText.toString();
                CharSequence text = extras.getCharSequence("android.text");
                body = text == null ? null : text.toString();
                CharSequence subtext = extras.getCharSequence("android.subText");
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 4.3
            if (TextUtils.isEmpty(ticker)) {
                // On API 18 the body always stays null. A notification with a non-empty ticker
                // ends with both title and body null, but it is still relayed if its package is
                // listed below.
                title = NotificationRelay.extractRemoteViewText(sbn);
            } else {
                title = null;
            }
        } else {
            Log.w(tag, " --> Notification Alarm: Not Supported");
            Toast.makeText(getBaseContext(), "Notification Alarm: Not Supported.\nPlease upgrade Android.", Toast.LENGTH_LONG).show();
            return;
        }

        TtsMsgEntity msg = new TtsMsgEntity();

        boolean sendMsg = true;

        // The two calendar packages share one type through fall-through. Every other package gets
        // type 10 and clears sendMsg, so only the listed packages reach the reader service.
        switch (sourcePackage) {
            case "com.google.android.apps.messaging":// Android Messages
                msg.messageType  = 25;
                break;
            case "jp.naver.line.android":// LINE
                msg.messageType  = TtsMsgEntity.SNS_LINE;
                break;
            case "com.kakao.talk":// KakaoTalk
                msg.messageType  = TtsMsgEntity.SNS_KAKAOTALK;
                break;
            case "com.tencent.mm":// WeChat
                msg.messageType  = TtsMsgEntity.SNS_WECHAT;
                break;
            case "com.nhn.android.band":// BAND
                msg.messageType  = TtsMsgEntity.SNS_BAND;
                break;
            case "org.telegram.messenger":// Telegram
                msg.messageType  = 34;
                break;
            case "com.google.android.gm":// Gmail
                msg.messageType  = 42;
                break;
            case "jp.co.johospace.jorte":
            case "com.google.android.calendar":// calendars
                msg.messageType  = 41;
                break;
            default:
                msg.messageType  = 10;
                sendMsg = false;
                break;
        }

        // The notification title is relayed as the sender name and the text as the body. Either
        // may be null.
        msg.senderName = title;
        msg.body = body;

        if (sendMsg) {
            NotificationRelay.sendToReaderService(getBaseContext(), msg);
        }

        StringBuilder builder = new StringBuilder();
        builder.append(title == null ? "" : title);
        builder.append("\n");
        builder.append(body == null ? "" : body);
        builder.toString();
    }

    /**
     * Removals are ignored; only postings are relayed.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
