/*
 * Formats a message or event time as a bare "HH:mm" when it falls on today, or as "dd.MM.yy HH:mm"
 * for any other day.
 */
package ru.lordanix.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());

    public static String formatDate(Date date) {
        // Both calendars are truncated to midnight so that equals compares only the calendar day,
        // not the time.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        Calendar userDate = Calendar.getInstance();
        userDate.setTime(date);
        userDate.set(Calendar.HOUR_OF_DAY, 0);
        userDate.set(Calendar.MINUTE, 0);
        userDate.set(Calendar.SECOND, 0);
        userDate.set(Calendar.MILLISECOND, 0);

        // For example, today at 14:05 gives "14:05", while yesterday at 14:05 gives the full
        // day-month-year form followed by "14:05".
        return currentDate.equals(userDate) ? timeFormat.format(date) : dateTimeFormat.format(date);
    }
}
