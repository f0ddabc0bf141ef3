/*
 * Formats a millisecond timestamp as date and time in the default locale's style, through one
 * shared DateFormat.
 */
package com.alrofen.appsmanager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormatter {
    private static DateFormat formatter = SimpleDateFormat.getDateTimeInstance();

    public static String formatDateTime(long time) {
        return formatter.format(time);
    }
}
