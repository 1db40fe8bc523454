/*
 * Resolves a phone number to a contact display name through the contacts provider's phone lookup,
 * and returns the number itself when no name is found. Two string helpers space out digits and
 * test whether text parses as an int. The static pattern strings are date and time formats.
 */
package com.alredex.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactFormat {
    static String dateTimeFormat = "yyyy\ufffd\ufffd MM\ufffd\ufffd dd\ufffd\ufffd HH:mm";
    static String shortDateFormat = "MM/dd";
    static String yearFormat = "yyyy";
    static String monthDayFormat = "MMdd";
    static String hourMinuteFormat = "HHmm";
    static String monthFormat = "MM";

    public static String findContactName(Context context, String phoneNumber) {
        Cursor cursor = null;
        String contactName = null;

        // Null or empty input returns null, not the number fallback used below.
        if (phoneNumber==null || "".equals(phoneNumber))
            contactName = null;
        else {

            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);

                // Only the first matching row is read. A name found there is returned at once; no
                // row, a null name or a query error all fall through to returning the number.
                if (cursor != null && cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    if (contactName != null) {
                        cursor.close();
                        return contactName;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
            // no contact found: fall back to the number itself
            contactName = phoneNumber;
        }

        return contactName;
    }

    public static String spaceDigits(String fromStr) {
        // Puts two spaces before every digit, so "a12" becomes "a  1  2". Other characters are
        // left as they are.
        return fromStr.replaceAll("([0-9])", "  $1");
    }

    public static boolean isNumeric(String str) {
        boolean ret = true;
        try
        {
            // Only text that fits an int passes: "-42" gives true. "12345678901" overflows, and
            // null or "" throw NumberFormatException, so all three give false.
            Integer.parseInt(str);
        }
        catch( NumberFormatException e )
        {
            ret = false;
        }

        return ret;
    }

}
