package com.alredex.clipsmsgreaderplus.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alredex.clipsmsgreaderplus.model.TtsMsgEntity;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.common.log.AppLogger;
import com.alredex.common.util.AppPrefs;

import java.nio.charset.StandardCharsets;

/**
 * Reads the sender and subject from the MMS notification PDU of a WAP push ("data" extra) and
 * hands them to ClipsMsgReaderService as type 23, storing them as the last message as SMSReceiver
 * does.
 */
public class ReceiverMMS extends BroadcastReceiver {
	private final String tag = "ReceiverMMS";

	// Header field codes of the MMS encapsulation, with the high bit set.
	private static final int FIELD_FROM = 0x89;
	private static final int FIELD_SUBJECT = 0x96;
	private static final int ADDRESS_PRESENT = 0x80;

	private byte[] pdu;
	private int pos;
	private String sender;
	private String subject;

	private void sendToService(Context context, String number, String msg) {
		AppPrefs settings = new AppPrefs(context);
		settings.putInt(AppPrefs.lastMsgTypeKey, TtsMsgEntity.MMS_RECEIVED);
		settings.putString(AppPrefs.lastMsgSenderKey, number);
		settings.putString(AppPrefs.lastMsgMsgKey, msg);

		Intent msgIntent = new Intent(context, ClipsMsgReaderService.class);
		msgIntent.putExtra("type", TtsMsgEntity.MMS_RECEIVED);
		msgIntent.putExtra("name", number);
		msgIntent.putExtra("msg", msg);
		context.startService(msgIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		pdu = intent.getByteArrayExtra("data");
		if (pdu == null) {
			return;
		}
		// one receiver instance serves every push, so the last one's values are cleared first
		sender = "";
		subject = "";
		try {
			readHeaders();
		} catch (ArrayIndexOutOfBoundsException e) {
			// a cut-off PDU: keep what was read before its end
			AppLogger.warn(tag, "short PDU");
		}
		// "+821012345678/TYPE=PLMN" is spoken as the number alone.
		int typeIdx = sender.indexOf("/TYPE=");
		if (typeIdx >= 0) {
			sender = sender.substring(0, typeIdx);
		}
		AppLogger.debug(tag, "MMS from " + sender);
		sendToService(context, sender, subject);
	}

	private void readHeaders() {
		pos = 0;
		// Each pass reads one header. An octet below 0x80 starts an application header, and
		// anything else is a field code followed by its value.
		while (pos < pdu.length) {
			int field = pdu[pos] & 0xFF;
			if (field < 0x80) {
				// an application header: its name and value are both text
				readText();
				readText();
				continue;
			}
			pos++;
			if (field == FIELD_FROM) {
				int end = readValueLength();
				// end is counted from after the length octets, so pos = end skips the whole From
				// value. Any token other than ADDRESS_PRESENT leaves sender empty.
				end += pos;
				if ((pdu[pos] & 0xFF) == ADDRESS_PRESENT) {
					pos++;
					sender = readEncodedString();
				}
				pos = end;
			} else if (field == FIELD_SUBJECT) {
				subject = readEncodedString();
			} else {
				skipValue();
			}
		}
	}

	/** A value's length: a short length (0 to 30) or 31 followed by a uintvar. */
	private int readValueLength() {
		// Example: 0x05 gives 5. The octets 0x1F 0x81 0x00 give (1 << 7) | 0 = 128. A first octet
		// of 31 always means a uintvar follows.
		int first = pdu[pos++] & 0xFF;
		if (first < 31) {
			return first;
		}
		int len = 0;
		int b;
		do {
			b = pdu[pos++] & 0xFF;
			len = (len << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return len;
	}

	/** A null-terminated text, with an optional leading quote. */
	private String readText() {
		if ((pdu[pos] & 0xFF) == 127) {
			pos++;
		}
		int start = pos;
		// A text with no closing zero runs past the array end; onReceive catches that as a short
		// PDU.
		while (pdu[pos] != 0) {
			pos++;
		}
		String text = new String(pdu, start, pos - start, StandardCharsets.UTF_8);
		pos++;
		return text;
	}

	/** A text, or a length, a character set and a text. */
	private String readEncodedString() {
		// Above 31 the value is plain text; 31 or below it is a length that opens the charset
		// form.
		if ((pdu[pos] & 0xFF) > 31) {
			return readText();
		}
		int end = readValueLength();
		end += pos;
		// the character set: one short integer, or a long integer's length and octets
		int charset = pdu[pos] & 0xFF;
		// Example: 0x83 is one octet. 0x02 is a length octet plus two more, so pos moves 3.
		pos += (charset >= 0x80) ? 1 : charset + 1;
		String text = readText();
		// Jumping to the declared end skips any octets left inside the value after the text.
		pos = end;
		return text;
	}

	private void skipValue() {
		int first = pdu[pos] & 0xFF;
		// 0 to 31 opens a length-prefixed value, 32 to 127 a text, and 0x80 and above a one-octet
		// value.
		if (first <= 31) {
			int len = readValueLength();
			pos += len;
		} else if (first < 0x80) {
			readText();
		} else {
			pos++;
		}
	}
}
