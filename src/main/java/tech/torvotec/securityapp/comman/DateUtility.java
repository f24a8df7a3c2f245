/*
 * Formats the current moment with a caller-given SimpleDateFormat pattern, using the default
 * locale and time zone.
 */
package tech.torvotec.securityapp.comman;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtility {

    public static String formatCurrentTime(String format) {
        return new SimpleDateFormat(format).format(Calendar.getInstance().getTime());
    }
}
