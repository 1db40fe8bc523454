/*
 * Holds one message to be spoken: a type code, sender, body, navigation command and delay.
 * toTtsText turns it into the text to speak. It first replaces null fields with empty strings and
 * swaps the sender for a contact name through ContactFormat. It then picks a sentence layout by
 * messageType, adding a localized "received" phrase for most types. The method rewrites body and
 * senderName in place, so a second call starts from the name the first call already looked up.
 */
package com.alredex.clipsmsgreaderplus.model;

import android.content.Context;

import com.alredex.common.log.AppLogger;
import com.alredex.common.util.ContactFormat;
import com.alredex.clipsmsgreaderplus.R;


public class TtsMsgEntity {

	public static final int NO_DELAY = 0;
	
	public int messageType;
	public String senderName;
	public String body;
	public int navCommand;
	/**
	 * Set to NO_DELAY (0) by the constructor until a caller assigns another value.
	 */
	public int delaySeconds;

	public TtsMsgEntity(){
		delaySeconds = NO_DELAY;
	}

	public String toTtsText(Context context) {
		String message = null;
		AppLogger.debug("TTSMsgEntity", "makeTTSMessage");
		// A null or empty sender, or a null body, becomes "" so the concatenations below never
		// print "null".
		if(body == null){
			body = "";
		}
		if(senderName == null || senderName.length() <= 0){
			senderName = "";
		}
		else {
			String orgSender = senderName;
			// The lookup result overwrites the field itself, not a local copy.
			senderName =  ContactFormat.findContactName(context, senderName);
			// A numeric lookup result keeps the original sender
			if(senderName != null && ContactFormat.isNumeric(senderName)){
				ContactFormat.spaceDigits(senderName);
				senderName = orgSender;
			}
		}

        // Type 1 reads the body alone, and type 25 shares the SMS layout. For example, type 22
        // with sender S and body B gives "S <sms_received> B".
        switch (messageType) {
            case 1:
                message = body;
                break;
            case SMS_RECEIVED:
            case 25:
				// With no sender, an SMS is read as its body alone, with no leading space and no
				// dangling "received" phrase. Other types do not check for this, so they start
				// with a space.
				if(senderName == null || senderName.length() == 0){
					message = body;
				}
				else {
					message = senderName + " " + context.getString(R.string.sms_received) + " " + body;
				}
                break;
            case PUSH:
                message = senderName + " " + body;
                break;
			case CALLER_ID:
				message = senderName + " " + body;
				break;
			case MMS_RECEIVED:
				message = senderName + " " + context.getString(R.string.sms_received) + " " + body;
				break;
            case SNS_LINE:
            case SNS_WECHAT:
				message = senderName + " " + context.getString(R.string.sns_received) + " " + body;
				break;
			case SNS_KAKAOTALK:
					message = senderName + " " + context.getString(R.string.kakakotalk_received) + " " + body;
				break;
			case SNS_BAND:
				message = senderName + " " + context.getString(R.string.band_received) + " " + body;
				break;

            // Calendar and clock messages put the localized label before the sender rather than
            // after it.
            case CALENDAR:
            	message = context.getString(R.string.cal_gmail_received) + " " + senderName + " "  + body;
            	
                break;
            case CLOCK:
            	message = context.getString(R.string.cal_alarm_received) + " " + senderName + " "  + body;
                break;
            case TEXT:
            case CONNECTION_LOST: {
                message = senderName + " " + body;
                break;
            }
            // An unknown type still gets spoken as sender plus body; the warning only records it
            // in the log.
            default:
				message = senderName + " " + body;
                AppLogger.warn("TTSMsgEntity", "unhandle");
                break;
        }

        return message;
	}

	/**
	 * These type codes are compile-time constants, so the switch above can use them as case labels
	 * even though they are declared after it.
	 */
	public static final int SMS_RECEIVED = 22;
	public static final int MMS_RECEIVED = 23;
	public static final int CALENDAR = 42;
	public static final int CLOCK = 41;
	public static final int TEXT = 88;
	public static final int PUSH = 10; // push message
	public static final int CALLER_ID = 21;
	public static final int SNS_LINE = 31;
	public static final int SNS_WECHAT = 32;
	public static final int SNS_BAND = 33;
	public static final int SNS_KAKAOTALK = 30;


	public static final int CONNECTION_LOST = 99;

}
