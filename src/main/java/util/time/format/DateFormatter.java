package util.time.format;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current time.
 */
public class DateFormatter {

    /**
     * The current time in the given SimpleDateFormat pattern, for example "yyyyMMdd_HHmmss".
     */
    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
