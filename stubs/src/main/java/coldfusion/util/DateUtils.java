/* Stand-in for the host server's date helper: not the host's code, only what the bundle calls. */
package coldfusion.util;

import java.util.Calendar;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * A calendar at the current time.
     */
    public static Calendar getDefaultCalendar() {
        return Calendar.getInstance();
    }
}
