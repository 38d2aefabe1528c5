/*
 * Every getTime overload ends in getTime(Date, pattern), and text input is first turned into a
 * Date by getDate, so any unreadable value becomes null there and "" once formatted. A new
 * SimpleDateFormat is made on each call because that class is not thread-safe.
 */
package com.elrifen.app.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Server dates come as "yyyy-MM-dd HH:mm:ss" (also read: a "T" or "/" form, or a
 * shorter "yyyy-MM-dd HH:mm" / "yyyy-MM-dd"). Empty, unreadable and "0001..." (unset) dates give
 * null from getDate and "" from the getTime overloads, since callers use the result directly.
 */
public class DateTime {

    /**
     * Longest first: parse() reads only a prefix of the text, so trying yyyy-MM-dd first would
     * accept a full date-time and drop its time.
     */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** Now as "yyyy-MM-dd HH:mm:ss" (sorts as text). */
    public static String getTime() {
        return getTime(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /** Now in the given pattern. */
    public static String getTime(String pattern) {
        return getTime(new Date(), pattern);
    }

    /** Server date text re-formatted in the given pattern; "" when it can't be read. */
    public static String getTime(String dateText, String pattern) {
        return getTime(getDate(dateText), pattern);
    }

    /** The date in the given pattern; "" for null. */
    public static String getTime(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Server date text as a Date; null when empty, "0001..." or unreadable. */
    public static Date getDate(String dateText) {
        if (TextUtils.isEmpty(dateText) || dateText.startsWith("0001")) {
            return null;
        }
        // After these swaps the "T" and "/" forms read like the space-and-dash form, so one
        // pattern list serves all of them; trailing text such as fractional seconds is ignored by
        // parse.
        String text = dateText.trim().replace('T', ' ').replace('/', '-');
        for (String pattern : PARSE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
            } catch (Exception e) {
            }
        }
        return null;
    }
}
