/*
 * Formats the current local time of day as hours, minutes and seconds joined by colons.
 */
package org.symetor.radioapp.components;

import java.util.Calendar;
import java.util.Locale;

public class PushNotificationHelper {

   public static String currentDailyTimeString() {

        Calendar c = Calendar.getInstance();
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);

        // No field is zero-padded, so 09:05:03 comes out as 9:5:3; hours run from 0 to 23.
        return String.format(Locale.getDefault(),
                "%d:%d:%d", hours, minutes, seconds);
    }
}
