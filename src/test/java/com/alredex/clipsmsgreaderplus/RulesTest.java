/*
 * Plain unit tests of small rules: RingBuffer order and overwrite, ContactFormat digit spacing and
 * number checks, how TtsMsgEntity words each message type for speech, and MediaNotifier's save and
 * load of messages.
 */
package com.alredex.clipsmsgreaderplus;

import com.alredex.clipsmsgreaderplus.media.MediaNotifier;
import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.common.util.ContactFormat;
import com.alredex.common.util.RingBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTestBase {

	/**
	 * Sets only type, sender and body; other fields keep their defaults.
	 */
	private static TtsMsgEntity entity(int type, String sender, String body) {
		TtsMsgEntity msg = new TtsMsgEntity();
		msg.messageType = type;
		msg.senderName = sender;
		msg.body = body;
		return msg;
	}

	@Test
	public void ringBufferGivesNewestFirstAndOverwritesTheOldest() {
		// Capacity 3: get(0) is the newest, an unfilled slot gives null, and the fourth push
		// overwrites a, leaving d, c, b with size 3.
		RingBuffer<String> ring = new RingBuffer<String>(3);
		ring.push("a");
		ring.push("b");
		assertEquals("b", ring.get(0));
		assertNull(ring.get(2));
		ring.push("c");
		ring.push("d");
		assertEquals(3, ring.size());
		assertEquals("d", ring.get(0));
		assertEquals("c", ring.get(1));
		assertEquals("b", ring.get(2));
	}

	@Test
	public void contactFormatSpacesDigitsAndTakesOnlyIntsAsNumbers() {
		// Each digit gets two spaces in front, so a12 becomes a, two spaces, 1, two spaces, 2.
		assertEquals("a  1  2", ContactFormat.spaceDigits("a12"));
		assertTrue(ContactFormat.isNumeric("+5"));
		// 12345678901 is above Integer.MAX_VALUE, so it is rejected like a decimal or an empty
		// string.
		assertFalse(ContactFormat.isNumeric("12345678901"));
		assertFalse(ContactFormat.isNumeric("1.5"));
		assertFalse(ContactFormat.isNumeric(""));
	}

	@Test
	public void eachMessageTypeIsWordedForSpeech() {
		String sms = app.getString(R.string.sms_received);
		assertEquals("Kim " + sms + " hi", entity(22, "Kim", "hi").toTtsText(app));
		// With an empty sender the SMS type drops both the name and the phrase.
		assertEquals("hi", entity(22, "", "hi").toTtsText(app));
		assertEquals("Kim " + sms + " hi", entity(23, "Kim", "hi").toTtsText(app));
		assertEquals("It is noon", entity(1, "Kim", "It is noon").toTtsText(app));
		assertEquals("Kim " + app.getString(R.string.kakakotalk_received) + " hi", entity(30, "Kim", "hi").toTtsText(app));
		assertEquals("Kim " + app.getString(R.string.sns_received) + " hi", entity(31, "Kim", "hi").toTtsText(app));
		assertEquals("Kim " + app.getString(R.string.band_received) + " hi", entity(33, "Kim", "hi").toTtsText(app));
		// Calendar and Gmail types put the phrase before the sender.
		assertEquals(app.getString(R.string.cal_alarm_received) + " Kim hi", entity(41, "Kim", "hi").toTtsText(app));
		assertEquals(app.getString(R.string.cal_gmail_received) + " Kim hi", entity(42, "Kim", "hi").toTtsText(app));
		assertEquals("Kim hi", entity(21, "Kim", "hi").toTtsText(app));
		// An unknown type with a null sender still keeps the separating space.
		assertEquals(" hi", entity(77, null, "hi").toTtsText(app));
	}

	@Test
	public void savedMessagesLoadBackWithBlankFieldsAndSkipASplitRecord() {
		MediaNotifier.saveMessage(app, 0, entity(22, "", null));
		// This body holds the ##@@@## marker, which splits its stored record; that record is
		// expected to be skipped on load.
		MediaNotifier.saveMessage(app, 1, entity(30, "Kim", "a##@@@##b"));
		MediaNotifier.saveMessage(app, 2, entity(23, "Lee", "photo"));
		RingBuffer<Object> queue = new RingBuffer<Object>(30);
		MediaNotifier.loadMessages(app, queue);
		// Entries load newest first: slot 2 at position 0 and slot 0 at position 1, whose empty
		// sender and null body both come back as empty strings.
		assertEquals(2, queue.size());
		TtsMsgEntity newest = (TtsMsgEntity) queue.get(0);
		assertEquals(23, newest.messageType);
		assertEquals("Lee", newest.senderName);
		assertEquals("photo", newest.body);
		TtsMsgEntity blank = (TtsMsgEntity) queue.get(1);
		assertEquals("", blank.senderName);
		assertEquals("", blank.body);
	}
}
