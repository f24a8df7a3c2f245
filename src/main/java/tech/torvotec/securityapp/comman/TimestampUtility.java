/*
 * Returns the current time as yyyy-MM-dd HH:mm:ss text. Locale.ENGLISH keeps digits and formatting
 * the same whatever the device language.
 */
package tech.torvotec.securityapp.comman;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimestampUtility {

    public static String currentTimestamp() {
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH).format(cal.getTime());
    }
}
