/*
 * Formats the current moment as day.month.year hours:minutes followed by the numeric zone offset,
 * such as "+0300".
 */
package ru.cyvino.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {
    public static String getTimeWithZone() {
        Date date = new Date();

        String format = "dd.MM.yyyy HH:mm Z";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }
}
