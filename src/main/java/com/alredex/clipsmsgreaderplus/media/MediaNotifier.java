/*
 * Builds and posts the app's single ongoing notification, whose previous, next and middle (play or
 * toggle) controls start ClipsMsgReaderService with a "type" of 100 and an "rtype" step. Bluetooth
 * error and settings variants replace it under the same id. In message mode
 * (ClipsMsgReaderService.ttsReadEnabled) the notification is built at once; otherwise NewsLoadTask
 * fetches an RSS feed off the main thread and builds it from the selected items, falling back to
 * message mode when the fetch yields nothing. Titles and the large icon live in static fields
 * filled by showNotification, so the Bluetooth variants reuse whatever the last call stored. It
 * also saves and reloads up to thirty messages in preferences and injects or broadcasts media keys
 * to control playback.
 */
package com.alredex.clipsmsgreaderplus.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.common.util.RingBuffer;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.activity.AppPreferences;
import com.alredex.clipsmsgreaderplus.activity.MainActivity;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.clipsmsgreaderplus.news.NewsSource;
import com.alredex.clipsmsgreaderplus.news.RssFeed;
import com.alredex.clipsmsgreaderplus.news.RssFeed.RssItem;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.clipsmsgreaderplus.svcrcv.VoiceWatchService;

import java.util.List;

public class MediaNotifier {
    private static final String logTag = MediaNotifier.class.getSimpleName();

    /**
     * Id of the last posted notification, set to the small-icon resource id just before each
     * notify; cancelNotification removes by it, and it is 0 until the first post.
     */
    public static int notificationId;

    /**
     * Player driven by resumePlayback and pausePlayback; while it is null both calls do nothing.
     */
    public static MediaPlayer mediaPlayer = null;

    private static Bitmap largeIcon;

    /**
     * Collapsed title and text shared by every notification variant, refreshed on each
     * showNotification call.
     */
    private static String notiTitle;
    private static String notiSubtitle;

    /**
     * Title and summary for the message-mode big picture and the inbox title;
     * NewsLoadTask.onPreExecute overwrites both before a fetch starts.
     */
    private static String errorTitle;

    private static String errorSubtitle;

    /**
     * One-shot flag: showBtErrorNotification sets it, and the next buildMediaNotification shows
     * the Bluetooth error text and clears it, so later rebuilds return to the normal text.
     */
    private static boolean btErrorActive = false;

    /**
     * Loads the strings and large icon first, because both the message path and the news path read
     * them from the static fields.
     */
    public static void showNotification(Context context, String url) {
        notiTitle = context.getString(R.string.noti_title);
        notiSubtitle=context.getString(R.string.noti_subtitle);

        errorTitle = context.getString(R.string.noti_title);
        errorSubtitle=context.getString(R.string.noti_big_subtitle);

        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nb_k1);
        // In message mode no feed is fetched and the notification is posted directly.
        if (ClipsMsgReaderService.ttsReadEnabled) {
            showErrorNotification(context);
            return;
        }

        // The feed address comes from NewsSource for the saved news index.
        url = NewsSource.setNewsSource(AppPrefs.getSavedNewsIndex(context));
        NewsLoadTask newsLoadTask = new NewsLoadTask(context);
        // A String[] passed to execute becomes the varargs array itself, which lets doInBackground
        // cast its params back to String[] and read the address from element 0.
        newsLoadTask.execute(new String[]{url, null, null});
    }

    /**
     * Posts the media-control notification: a RemoteViews body with prev, next and either play or
     * toggle buttons, the matching actions, and the unread count as its number. Message mode shows
     * unread/total messages, news mode shows the feed position, and a pending Bluetooth error
     * overrides both.
     */
    private static void buildMediaNotification(Context context, PendingIntent contentIntent,
                                               NotificationCompat.Style style) {
        int unreadCount = getUnreadCount();
        AppLogger.log(logTag, "notificationUpdate sdk ver." + Build.VERSION.SDK_INT);

        String toggleTextMsg = context.getString(R.string.action_toogle_news);
        String toggleTextNews = context.getString(R.string.action_toogle_msg);
        Intent buttonIntent = new Intent(context, ClipsMsgReaderService.class);
        buttonIntent.putExtra("type", 100);
        buttonIntent.setAction("ACTION_MEDIA_BTN_TOOGLE");
        buttonIntent.putExtra("rtype", 110);

        // Request codes 33, 11, 12 and 13 together with distinct actions keep each button's
        // PendingIntent separate, so FLAG_UPDATE_CURRENT refreshes only that button's own extras.
        PendingIntent toggleIntent =
                PendingIntent.getService(context, 33, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action toggleAction;
        // The toggle's label is chosen by the current mode.
        if (ClipsMsgReaderService.ttsReadEnabled) {
            toggleAction = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_rotate,
                    toggleTextNews, toggleIntent).build();
        } else {
            toggleAction = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_rotate,
                    toggleTextMsg, toggleIntent).build();
        }

        Intent goAppIntent = new Intent();
        goAppIntent.setAction(Intent.ACTION_VIEW);
        goAppIntent.setData(Uri.parse("http://www.econovill.com/"));
        PendingIntent pendingBrowserIntent =
                PendingIntent.getActivity(context, 99, goAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_myplaces,
                toggleTextMsg, pendingBrowserIntent).build();

        int playId = android.R.drawable.ic_media_play;
        String playText = context.getString(R.string.media_btn_play);
        int prevId = android.R.drawable.ic_media_previous;
        String prevText = context.getString(R.string.media_btn_prev);
        int nextId = android.R.drawable.ic_media_next;
        String nextText = context.getString(R.string.media_btn_next);

        Intent playIntent = new Intent(context, ClipsMsgReaderService.class);
        Intent prevIntent = new Intent(context, ClipsMsgReaderService.class);
        Intent nextIntent = new Intent(context, ClipsMsgReaderService.class);

        // rtype tells the service which step to take: -1 previous, 0 play, 1 next, and 110 for the
        // toggle.
        playIntent.putExtra("type", 100);
        playIntent.setAction("ACTION_MEDIA_BTN_PLAY");
        playIntent.putExtra("rtype", 0);

        prevIntent.putExtra("type", 100);
        prevIntent.setAction("ACTION_MEDIA_BTN_PREV");
        prevIntent.putExtra("rtype", -1);

        nextIntent.putExtra("type", 100);
        nextIntent.setAction("ACTION_MEDIA_BTN_NEXT");
        nextIntent.putExtra("rtype", 1);

        PendingIntent prevPIntent = PendingIntent.getService(context, 11, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent playPIntent = PendingIntent.getService(context, 12, playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent nextPIntent = PendingIntent.getService(context, 13, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action playAction;
        NotificationCompat.Action prevAction;
        NotificationCompat.Action nextAction;

        prevAction = new NotificationCompat.Action.Builder(prevId, prevText, prevPIntent).build();
        playAction = new NotificationCompat.Action.Builder(playId, playText, playPIntent).build();
        nextAction = new NotificationCompat.Action.Builder(nextId, nextText, nextPIntent).build();

        // without the news toggle the middle button is play
        if (!NewsSource.enabled) {
            toggleAction = playAction;
            toggleIntent = playPIntent;
        }

        RemoteViews viewFlat;
        // noti_remote_view wires prev, play and next; noti_remote_toggle_view puts the toggle
        // where play would be.
        if (!NewsSource.enabled) {
            viewFlat = new RemoteViews(context.getPackageName(), R.layout.noti_remote_view);
            viewFlat.setOnClickPendingIntent(R.id.media_prev, prevPIntent);
            viewFlat.setOnClickPendingIntent(R.id.media_play, playPIntent);
            viewFlat.setOnClickPendingIntent(R.id.media_next, nextPIntent);
        } else {
            viewFlat = new RemoteViews(context.getPackageName(), R.layout.noti_remote_toggle_view);
            viewFlat.setOnClickPendingIntent(R.id.media_toggle, toggleIntent);
            viewFlat.setOnClickPendingIntent(R.id.media_prev, prevPIntent);
            viewFlat.setOnClickPendingIntent(R.id.media_next, nextPIntent);
        }

        String bigTitle;
        String bigSubtitle;
        String num;

        if (ClipsMsgReaderService.ttsReadEnabled) {
            bigTitle = context.getString(R.string.noti_title);
            num = getCountText();
            bigSubtitle = context.getString(R.string.noti_subtitle);
        } else {
            bigTitle = context.getString(R.string.er_big_title);
            num = getPositionText();
            bigSubtitle = context.getString(R.string.er_sum_text);
        }

        // A Bluetooth error replaces the mode text with error text and a count of "0", then resets
        // the flag so the error shows only once.
        if (btErrorActive) {
            bigTitle = context.getString(R.string.bt_error_title);
            num = "0";
            bigSubtitle = context.getString(R.string.bt_error_subtitle);
            btErrorActive = false;
        }
        viewFlat.setTextViewText(R.id.notification_title_tv, bigTitle);
        viewFlat.setTextViewText(R.id.notification_num, num);
        viewFlat.setTextViewText(R.id.notification_contenttext_tv, bigSubtitle);

        Notification noti;
        // The two builders differ only in setStyle: any preference value other than 1 posts
        // without the big style.
        if (AppPrefs.getNotiStyle(context) != 1) {
            noti = new NotificationCompat.Builder(context)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(notiTitle)
                    .setContentText(notiSubtitle)
                    .setSmallIcon(R.drawable.nb_k1_64)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setContent(viewFlat)
                    .setNumber(unreadCount)
                    .addAction(prevAction)
                    .addAction(toggleAction)
                    .addAction(nextAction)
                    .build();
        } else {
            noti = new NotificationCompat.Builder(context)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(notiTitle)
                    .setContentText(notiSubtitle)
                    .setSmallIcon(R.drawable.nb_k1_64)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setContent(viewFlat)
                    .setNumber(unreadCount)
                    .addAction(prevAction)
                    .addAction(toggleAction)
                    .addAction(nextAction)
                    .setStyle(style)
                    .build();
        }
        // Ongoing and no-clear keep the user from swiping or clearing it away; reusing one id
        // makes each post replace the previous one, whichever variant it was.
        noti.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = R.drawable.nb_k1_64;
        notificationManager.notify(notificationId, noti);
    }

    /**
     * Posts the settings variant under the same id as the media notification, replacing it with
     * one Bluetooth action and a layout whose bt_setting view fires the same contentIntent. It has
     * no playback controls or count. Its titles and icon come from the last showNotification call.
     */
    private static void showBtSettingNotification(Context context, PendingIntent contentIntent,
                                                  NotificationCompat.Style style) {
        Log.d(logTag, "updateBtSettingNotification: sdk ver." + Build.VERSION.SDK_INT);
        String settingText = context.getString(R.string.noti_bt_setting);
        NotificationCompat.Action settingAction = new NotificationCompat.Action.Builder(
                android.R.drawable.stat_sys_data_bluetooth, settingText, contentIntent)
                .build();

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.noti_remote_setting_view);
        view.setOnClickPendingIntent(R.id.bt_setting, contentIntent);

        Notification noti = new NotificationCompat.Builder(context)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle(notiTitle)
                .setContentText(notiSubtitle)
                .setSmallIcon(R.drawable.nb_k1_64)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setContent(view)
                .addAction(settingAction)
                .setStyle(style)
                .build();
        noti.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = R.drawable.nb_k1_64;
        notificationManager.notify(notificationId, noti);
    }

    /**
     * Acts on the local mediaPlayer: next, previous and pause pause it, play resumes it, and each
     * returns true. Any other code, including KEYCODE_MEDIA_PLAY_PAUSE, is only logged and returns
     * false so the caller can handle it.
     */
    public static boolean handleMediaKey(KeyEvent event) {
        int action = event.getKeyCode();
        switch (action) {
            // skipping also pauses the current playback
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                pausePlayback();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                resumePlayback();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                pausePlayback();
                break;
            }
            default: {
                Log.d(logTag, "  --> keyCode:" + action);
                return false;
            }
        }
        return true;
    }

    /**
     * Stores type, name and body joined by "##@@@##" under key PREF_SAVED_MSG_<position>, and
     * records position as the last saved index.
     */
    public static void saveMessage(Context context, int position, TtsMsgEntity msgEntity) {
        // Empty or null fields become one space because String.split drops trailing empty strings;
        // an empty body would split into two parts, and loadMessages skips anything that is not
        // exactly three.
        if (msgEntity.senderName == null || msgEntity.senderName.equals("")) {
            msgEntity.senderName = " ";
        }
        if (msgEntity.body == null || msgEntity.body.equals("")) {
            msgEntity.body = " ";
        }

        String saveStr = msgEntity.messageType + "##@@@##" + msgEntity.senderName + "##@@@##" + msgEntity.body;
        AppPrefs.putMsgString(context, "PREF_SAVED_MSG_" + position, saveStr);
        AppPrefs.putMsgInt(context, "PREF_SAVED_MSG_INDEX", position);

    }

    /**
     * Rebuilds saved messages from slots 0 to 29 in slot order, pushing each onto msgQueue. A
     * single space turns back into an empty name or body, and entries that do not split into
     * exactly three parts are skipped.
     */
    public static void loadMessages(Context context, RingBuffer<Object> msgQueue) {

        try {
            for (int i = 0; i < 30; i++) {
                String strLoad = AppPrefs.getSavedMsg(context, i);
                if (strLoad != null) {
                    String[] divs = strLoad.split("##@@@##");
                    if (divs.length == 3) {
                        TtsMsgEntity msgEntity = new TtsMsgEntity();
                        msgEntity.messageType = Integer.parseInt(divs[0]);
                        if (divs[1] != null && !divs[1].equals(" ")) {
                            msgEntity.senderName = divs[1];
                        } else {
                            msgEntity.senderName = "";
                        }
                        if (divs[2] != null && !divs[2].equals(" ")) {
                            msgEntity.body = divs[2];
                        } else {
                            msgEntity.body = "";
                        }
                        msgQueue.push(msgEntity);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a type that is not an integer, ends the whole loop, while
            // messages pushed before it stay in the queue.
            e.printStackTrace();
        }
    }

    /**
     * Zero while the service's queue has not been created.
     */
    public static int getMessageCount() {
        if (ClipsMsgReaderService.messageQueue != null) {
            return ClipsMsgReaderService.messageQueue.size();
        }
        return 0;
    }

    /**
     * Counts messages from the service's queue index onward; with 10 queued and queueIndex 3 it
     * returns 7.
     */
    public static int getUnreadCount() {
        return getMessageCount() - ClipsMsgReaderService.queueIndex;
    }

    /**
     * Asks the service to step, using the same type and rtype extras as the notification buttons
     * but no action; codes other than next and previous are ignored.
     */
    public static void sendMediaCommand(Context context, int action) {
        switch (action) {
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                Intent intent = new Intent(context, ClipsMsgReaderService.class);
                intent.putExtra("type", 100);
                intent.putExtra("rtype", 1);
                context.startService(intent);
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                Intent intent = new Intent(context, ClipsMsgReaderService.class);
                intent.putExtra("type", 100);
                intent.putExtra("rtype", -1);
                context.startService(intent);
                break;
            }
        }
    }

    /**
     * Message-mode notification: a tap opens MainActivity in a fresh task cleared by
     * FLAG_ACTIVITY_CLEAR_TASK, and the big style shows errorTitle and errorSubtitle over the
     * large icon.
     */
    private static void showErrorNotification(Context context) {
        Intent notificationIntent;
        PendingIntent contentIntent;
        notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("ACTION_CLIPS_UI_ACTIVITY");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
        bigStyle.setBigContentTitle(errorTitle);
        bigStyle.setSummaryText(errorSubtitle);
        bigStyle.bigPicture(largeIcon);

        buildMediaNotification(context, contentIntent, bigStyle);
    }

    /**
     * Starts VoiceWatchService with act "test" only when the clockAlertCurrKey preference is true
     * (the default when unset), and reports whether it did.
     */
    public static boolean startVoiceTest(Context context) {
        boolean rtn = false;
        final AppPrefs appPrefs = new AppPrefs(context);
        if (appPrefs.getBoolean(AppPrefs.clockAlertCurrKey, true)) {
            Intent intent = new Intent(context, VoiceWatchService.class);
            intent.putExtra("act", "test");
            context.startService(intent);
            rtn = true;
        }
        return rtn;
    }

    /**
     * Runs startVoiceTest after second seconds, so 3 gives 3000 ms. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the main
     * thread.
     */
    public static void runVoiceTestDelayed( final Context context, int second) {
        Runnable runnable = new Runnable() {
            public void run() {
                startVoiceTest(context);
            }
        };
        Handler handle = new Handler();
        handle.postDelayed(runnable, 1000 * second);
    }

    /**
     * Pairing, A2DP, adapter and unsupported-device problems use the settings variant, which opens
     * Bluetooth settings; music-active and silent-mode problems use showBtErrorNotification, which
     * keeps the media controls.
     */
    public static void notifyPairingDisconnected(Context context) {
        showBtSettingError(context, context.getString(R.string.bt_pairing_disconnection));
    }

    public static void notifyMusicActive(Context context) {

        showBtErrorNotification(context, context.getString(R.string.bt_music_active));
    }

    public static void notifyA2dpDisconnected(Context context) {

        showBtSettingError(context, context.getString(R.string.bt_a2dp_disconnection));

    }

    public static void notifySilentMode(Context context) {

        showBtErrorNotification(context, context.getString(R.string.bt_ring_mode_silent));

    }

    public static void notifyAdapterDisconnected(Context context) {

        showBtSettingError(context, context.getString(R.string.bt_atapter_disconnection));

    }

    public static void notifyBluetoothUnsupported(Context context) {

        showBtSettingError(context, context.getString(R.string.bt_not_support_bluetooth));
    }

    /**
     * Keeps the media-control notification but makes its build show Bluetooth error text, with
     * errorMsg as the big text when non-null; a tap opens MainActivity.
     */
    public static void showBtErrorNotification(Context context, String errorMsg) {
        Intent notificationIntent;
        PendingIntent contentIntent;
        notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("ACTION_CLIPS_UI_ACTIVITY");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String btTitle = context.getString(R.string.bt_setting_title);
        String btMsg = context.getString(R.string.error_bt_is_not_pairing);
        String btSummary = context.getString(R.string.error_bt_fundtion_disabled);

        if (errorMsg != null) {
            btMsg = errorMsg;
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(btTitle)
                .bigText(btMsg);

        // Set just before building, because buildMediaNotification reads and clears it in the same
        // call.
        btErrorActive = true;
        buildMediaNotification(context, contentIntent, bigTextStyle);
    }

    /**
     * A tap opens the system Bluetooth settings screen, and errorMsg, when non-null, replaces the
     * default big text.
     */
    public static void showBtSettingError(Context context, String errorMsg) {
        Intent notificationIntent;
        PendingIntent contentIntent;

        notificationIntent = new Intent();
        notificationIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

        contentIntent = PendingIntent.getActivity(context, 77, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String btTitle = context.getString(R.string.bt_setting_title);
        String btMsg = context.getString(R.string.error_bt_is_not_pairing);

        if (errorMsg != null) {
            btMsg = errorMsg;
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(btTitle)
                .bigText(btMsg);

        showBtSettingNotification(context, contentIntent, bigTextStyle);
    }

    /**
     * Raw AsyncTask: onPreExecute sets the news-mode error strings on the main thread,
     * doInBackground fetches the feed, and onPostExecute posts the news notification or falls back
     * to message mode.
     */
    public static class NewsLoadTask extends AsyncTask {
        PendingIntent contentIntent;
        Context context;

        public NewsLoadTask(Context context) {

            this.context = context;
        }

        /**
         * RssFeed keeps its items in static state, so the list returned is whatever the last fetch
         * stored.
         */
        private List<RssItem> fetchNews(String urlString) {
            RssFeed feed = new RssFeed(urlString);
            feed.fetch();
            return RssFeed.getItems();
        }

        /**
         * Shows four consecutive titles from the selected item, moved back so the window ends at
         * the last item; with 10 items and index 8 the start becomes 6 and items 6 to 9 are shown.
         */
        private NotificationCompat.InboxStyle buildInboxStyle(List<RssItem> rssItems) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            int selectedIndex = RssFeed.getSelectedIndex();

            int itemCount = RssFeed.getItemCount();
            if (selectedIndex + 4 > itemCount) {
                selectedIndex = itemCount - 4;
            }
            inboxStyle.setBigContentTitle(errorTitle);
            inboxStyle.addLine("-" + rssItems.get(selectedIndex + 0).getTitle());
            inboxStyle.addLine("-" + rssItems.get(selectedIndex + 1).getTitle());
            inboxStyle.addLine("-" + rssItems.get(selectedIndex + 2).getTitle());
            inboxStyle.addLine("-" + rssItems.get(selectedIndex + 3).getTitle());

            return inboxStyle;
        }

        /**
         * Big text for the selected item alone, with carriage returns and line feeds stripped so
         * the description reads as one run of text.
         */
        private NotificationCompat.BigTextStyle buildBigTextStyle(List<RssItem> rssItems) {
            int itemCount = RssFeed.getSelectedIndex();
            String title = rssItems.get(itemCount).getTitle();
            String desc = rssItems.get(itemCount).getDescription();
            desc = desc.replace("\r", "").replace("\n", "");
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(desc);
            return bigTextStyle;
        }


        /**
         * Any exception from the fetch becomes null, which showResult treats as a failed load.
         */
        protected List<RssItem> parseInBackground(String... pUrl) {
            List<RssItem> items;
            String urlString = pUrl[0];
            try {
                items = fetchNews(urlString);
            } catch (Exception e) {
                e.printStackTrace();
                items = null;
            }
            return items;
        }

        /**
         * On success a tap opens the selected item's link through ACTION_VIEW with request code
         * 99, and AppPreferences.inboxStyleEnabled picks the style. With no items it switches the
         * app into message mode and posts that notification instead.
         */
        protected void showResult(List<RssItem> rssItems) {
            super.onPostExecute(rssItems);

            try {
                if (rssItems != null) {
                    int selectedIndex = RssFeed.getSelectedIndex();
                    String contentUrl = rssItems.get(selectedIndex).getLink();
                    Intent notificationIntent;
                    notificationIntent = new Intent();
                    notificationIntent.setAction(Intent.ACTION_VIEW);
                    notificationIntent.setData(Uri.parse(contentUrl));
                    contentIntent = PendingIntent.getActivity(context, 99, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Style bigStyle;
                    if (AppPreferences.inboxStyleEnabled) {
                        bigStyle = buildInboxStyle(rssItems);
                    } else {
                        bigStyle = buildBigTextStyle(rssItems);
                    }
                    buildMediaNotification(this.context, contentIntent, bigStyle);
                } else {
                    ClipsMsgReaderService.ttsReadEnabled = true;
                    MediaNotifier.showErrorNotification(context);
                }
            } catch (Exception e) {
                // A failure here, such as an index outside the list, leaves the previously posted
                // notification in place.
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return parseInBackground((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            errorTitle = context.getString(R.string.er_big_title_by_er);
            errorSubtitle = context.getString(R.string.er_sum_text);
        }

        @Override
        protected void onPostExecute(Object rssItems) {

            showResult((List<RssItem>) rssItems);
        }
    }

    /**
     * Injects a full press of keyCode: a down event stamped one millisecond in the past and an up
     * event one millisecond later. Below KitKat each event goes out as an ordered
     * ACTION_MEDIA_BUTTON broadcast with no target; from KitKat on,
     * AudioManager.dispatchMediaKeyEvent, added in that release, delivers it.
     */
    public static void dispatchMediaKey(Context context, int keyCode) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        long eventtime = SystemClock.uptimeMillis() - 1;

        KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
                KeyEvent.ACTION_DOWN, keyCode, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            context.sendOrderedBroadcast(downIntent, null);
        } else {
            mAudioManager.dispatchMediaKeyEvent(downEvent);
        }

        KeyEvent upEvent = new KeyEvent(eventtime + 1, eventtime + 1,
                KeyEvent.ACTION_UP, keyCode, 0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            context.sendOrderedBroadcast(upIntent, null);
        } else {
            mAudioManager.dispatchMediaKeyEvent(upEvent);
        }
    }

    /**
     * Queues the intro string as a text message with an empty sender, so the service reads it like
     * any other message.
     */
    public static void sendIntroMessage(Context context) {
        Intent msgIntent = new Intent(context, ClipsMsgReaderService.class);
        msgIntent.putExtra("type", TtsMsgEntity.TEXT);
        msgIntent.putExtra("name", "");
        msgIntent.putExtra("msg",
                context.getString(R.string.intro_msg));

        context.startService(msgIntent);
    }

    /**
     * Uses both an injected pause key and the music-service pause broadcast, so players that
     * respond to either one stop.
     */
    public static void pauseMusic(Context context) {

        dispatchMediaKey(context, KeyEvent.KEYCODE_MEDIA_PAUSE);

        sendPauseBroadcast(context);

    }

    /**
     * Plain, unordered broadcast with command "pause" for any receiver of this action.
     */
    public static void sendPauseBroadcast(Context context) {
        Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
        pauseIntent.putExtra("command", "pause");
        context.sendBroadcast(pauseIntent);
    }

    /**
     * Removes whichever variant was last posted, since all of them share notificationId.
     */
    public static void cancelNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Unread over total, so 7 unread of 10 gives "7/10".
     */
    public static String getCountText() {
        int size = getMessageCount();
        int pos = getUnreadCount();
        return pos + "/" + size;
    }

    /**
     * Counts down from the end: 20 items with selected index 5 gives "15/20", and index 0 gives
     * "20/20".
     */
    public static String getPositionText() {
        int number = RssFeed.getItemCount();
        int selectedIndex = RssFeed.getSelectedIndex();
        int pos = number - selectedIndex;
        return pos + "/" + number;
    }

    /**
     * Both playback calls do nothing while mediaPlayer is null.
     */
    public static void resumePlayback() {
        if (null != MediaNotifier.mediaPlayer) {
            MediaNotifier.mediaPlayer.start();
        }
    }

    public static void pausePlayback() {
        if (null != mediaPlayer) {
            mediaPlayer.pause();
        }
    }

}
