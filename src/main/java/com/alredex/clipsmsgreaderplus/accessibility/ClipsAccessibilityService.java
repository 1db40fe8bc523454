/*
 * Listens for notification-state events from a fixed list of messaging and calendar apps, turns
 * each event's text into a TtsMsgEntity and hands it to NotificationRelay.sendToReaderService.
 * onServiceConnected must run first: it sets serviceContext, which the store and relay calls use,
 * and registers the event filter through configureService. onAccessibilityEvent joins the event
 * text and picks a parser by package name. It saves the result as the last message in AppPrefs
 * (except for packages without a parser) and relays it. KakaoTalk text without a colon is dropped
 * within a second of a relayed colon message.
 */
package com.alredex.clipsmsgreaderplus.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.clipsmsgreaderplus.nls.NotificationRelay;

import java.util.Iterator;

public class ClipsAccessibilityService extends AccessibilityService {

	private Context serviceContext;
	private long lastEventTime;
	private final boolean active = true;
	private String lastText = null;

	/**
	 * Also passed as packageNames in configureService, so events from other apps are not
	 * delivered. Five of these have their own branch in onAccessibilityEvent; the rest take the
	 * generic branch.
	 */
	private static final String[] monitoredPackages = new String[] { "com.kakao.talk", "jp.naver.line.android",
			"com.nhn.android.band", "com.tencent.mm", "jp.co.johospace.jorte", "org.telegram.messenger",
			"com.google.android.calendar" };

	public ClipsAccessibilityService() {
	}

	/**
	 * Splits at the first colon: "team: hi:all" gives sender "team" and body " hi:all", keeping
	 * the space after the colon. Without a colon the sender is empty and the whole text is the
	 * body.
	 */
	private TtsMsgEntity parseKakaoTalkMessage(String rawText) {
		int delimIdx = rawText.indexOf(":");
		String sender = null;
		String body = null;
		if (delimIdx < 0) {  //  ":" has not been found.
			sender = "";
			body = rawText;
		} else {
			sender = rawText.substring(0, delimIdx);
			body = rawText.substring(delimIdx + 1, rawText.length());
		}
		TtsMsgEntity msg = new TtsMsgEntity();
		msg.messageType = TtsMsgEntity.SNS_KAKAOTALK;
		msg.senderName = sender;
		msg.body = body;
		return msg;
	}

	/**
	 * Appends every text item of the event with no separator, so items "A" and "B" become "AB"; an
	 * event with no text yields an empty string.
	 */
	private String extractText(AccessibilityEvent event) {
		StringBuilder builder = new StringBuilder();
		Iterator<CharSequence> it = event.getText().iterator();
		while (it.hasNext()) {
			builder.append(it.next());
		}
		return builder.toString();
	}

	/**
	 * Limits delivery to notification-state-changed events from monitoredPackages;
	 * notificationTimeout is the least gap in ms the system keeps between two events of one type.
	 */
	private void configureService(int feedbackType) {
		AppLogger.log("AccessibilityService", "setServiceInfo");
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.feedbackType = feedbackType;
		info.notificationTimeout = 100;
		info.packageNames = monitoredPackages;
		this.setServiceInfo(info);
	}

	/**
	 * Overwrites the single last-message record (type, sender, body) in AppPrefs, so only the
	 * latest message survives; a null message is ignored.
	 */
	private void storeMessage(TtsMsgEntity msg) {
		if (msg != null) {
			AppPrefs prefs = new AppPrefs(serviceContext);
			prefs.putInt(AppPrefs.lastMsgTypeKey, msg.messageType);
			prefs.putString(AppPrefs.lastMsgSenderKey, msg.senderName);
			prefs.putString(AppPrefs.lastMsgMsgKey, msg.body);
		}
	}

	private TtsMsgEntity parseBandMessage(String rawText) {
		TtsMsgEntity msg = new TtsMsgEntity();
		String sender = "";
		String msgBody = rawText;
		int delimIdx = rawText.indexOf(":");
		if (delimIdx < 0) {  //  ":" has not been found.
			sender = "";
			msgBody = rawText;
		} else {
			sender = rawText.substring(0, delimIdx);
			msgBody = rawText.substring(delimIdx + 1, rawText.length());
		}
		
		msg.messageType = TtsMsgEntity.SNS_BAND;
		msg.senderName = sender;
		msg.body = msgBody;
		return msg;
	}

	private TtsMsgEntity parseLineMessage(String rawText) {
		TtsMsgEntity msg = new TtsMsgEntity();
		String sender = "";
		String msgBody = rawText;
		int delimIdx = rawText.indexOf(":");
		if (delimIdx < 0) {  //  ":" has not been found.
			sender = "";
			msgBody = rawText;
		} else {
			sender = rawText.substring(0, delimIdx);
			msgBody = rawText.substring(delimIdx + 1, rawText.length());
		}
		
		msg.messageType = TtsMsgEntity.SNS_LINE;
		msg.senderName = sender;
		msg.body = msgBody;
		return msg;
	}

	private TtsMsgEntity parseTelegramMessage(String rawText) {
		TtsMsgEntity msg = new TtsMsgEntity();
		String sender = "";
		String msgBody = rawText;
		int delimIdx = rawText.indexOf(":");
		if (delimIdx < 0) {  //  ":" has not been found.
			sender = "";
			msgBody = rawText;
		} else {
			sender = rawText.substring(0, delimIdx);
			msgBody = rawText.substring(delimIdx + 1, rawText.length());
		}
		
		msg.messageType = 34;
		msg.senderName = sender;
		msg.body = msgBody;
		return msg;
	}

	/**
	 * Unlike the other parsers it does not split: the whole text becomes the body and the sender
	 * stays empty.
	 */
	private TtsMsgEntity parseWechatMessage(String rawText) {
		AppLogger.log("AccessibilityService", "snsParseWechatMsg " + rawText);
		TtsMsgEntity msg = new TtsMsgEntity();
		String sender = "";
		String msgBody = rawText;
		int delimIdx = rawText.indexOf(":");
		
		msg.messageType = TtsMsgEntity.SNS_WECHAT;
		msg.senderName = sender;
		msg.body = msgBody;
		return msg;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		int eventType = event.getEventType();
		// Trimmed once here, so the colon test and every parser see text without outer whitespace.
		String rawText = extractText(event).trim();
		String eventCls = event.getClassName().toString();
		String pkgName = event.getPackageName().toString();

		long evTime = event.getEventTime();

		if (pkgName == null) {
			return;
		}
		if (eventType != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			return;
		}
		
		if (pkgName.equals("com.kakao.talk")) {
			// if has ":" -> immediate send.
			if (rawText.contains(":")) {
				TtsMsgEntity msg = parseKakaoTalkMessage(rawText);

				storeMessage(msg);
				NotificationRelay.sendToReaderService(serviceContext, msg);
				lastText = rawText;
				// Only this colon path updates lastEventTime, so the one-second window below
				// counts from the last relayed message that had a colon.
				lastEventTime = System.currentTimeMillis();
			} else {
				// not included ":"
				// skipped when it follows a relayed message within a second.
				long timeNow = System.currentTimeMillis();
				// Example: a colon message relayed at 5000 ms and a colonless one at 5600 ms give
				// 600 < 1000, so it is only logged; at 6200 ms the gap is 1200 and it is relayed.
				// lastEventTime starts at 0, so a first colonless message is relayed.
				if ((timeNow - lastEventTime) < 1000L) {
					AppLogger.log("AccessibilityService", "ignore." + String.valueOf(timeNow - lastEventTime));
				} else {
					TtsMsgEntity msg = parseKakaoTalkMessage(rawText);

					storeMessage(msg);
					NotificationRelay.sendToReaderService(serviceContext, msg);
					lastText = rawText;
				}
			}

		} else if (event.getPackageName().equals("com.nhn.android.band")) {
			// band event
			TtsMsgEntity msg = parseBandMessage(rawText);
			
			storeMessage(msg);
			NotificationRelay.sendToReaderService(serviceContext, msg);
			
		} else if (event.getPackageName().equals("jp.naver.line.android")) {
			// LINE event.
			TtsMsgEntity msg = parseLineMessage(rawText);
				
			storeMessage(msg);
			NotificationRelay.sendToReaderService(serviceContext, msg);
			
		} else if (event.getPackageName().equals("org.telegram.messenger")) {
			// TELEGRAM event.
			TtsMsgEntity msg = parseTelegramMessage(rawText);
			
			storeMessage(msg);
			NotificationRelay.sendToReaderService(serviceContext, msg);
			
		} else if (event.getPackageName().equals("com.tencent.mm")) {
			// WECHAT event.
			TtsMsgEntity msg = parseWechatMessage(rawText);

			storeMessage(msg);
			NotificationRelay.sendToReaderService(serviceContext, msg);
			
		} else {
			// other event.  
			TtsMsgEntity msg = new TtsMsgEntity();
			// Packages without a parser of their own land here: the whole text is relayed with no
			// sender, and unlike the branches above nothing is written to AppPrefs.
			msg.messageType = 10;
			msg.body = rawText;
			NotificationRelay.sendToReaderService(serviceContext, msg);
		}
	}

	@Override
	public void onInterrupt() {
		AppLogger.log("AccessibilityService", "onInterrupt ");
	}

	@Override
	public void onServiceConnected() {
		AppLogger.log("AccessibilityService", "onServiceConnected");
		// Set before any event is handled, because storeMessage and the relay calls need a
		// context.
		serviceContext = this;
		configureService(AccessibilityServiceInfo.FEEDBACK_GENERIC);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppLogger.log("AccessibilityService", "onUnbind");
		return false;
	}
}
