/*
 * Tests DateTimeHelper against a pinned instant. Before each test, the default time zone is forced
 * to UTC and FIXED is written into the helper's calendar field, so formatting gives a known
 * string; the zone is restored afterwards. The second test checks that the refresh methods replace
 * that instant with the current time.
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateTimeHelperTest {

    private static final long FIXED = 1_000_000_000_000L; // 2001-09-09 01:46:40 UTC
    /**
     * This is captured when the test instance is built, before utc() runs, so restore() puts back
     * the JVM's own zone.
     */
    private final TimeZone saved = TimeZone.getDefault();
    private final DateTimeHelper helper = new DateTimeHelper();

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        helper.calendar.setTimeInMillis(FIXED);
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void formatsAndStampsTheStoredInstant() {
        assertEquals("2001-09-09 01:46:40", helper.formatDate("yyyy-MM-dd HH:mm:ss"));
        // getTimestamp gives the calendar's milliseconds as a decimal string.
        assertEquals("1000000000000", helper.getTimestamp());
    }

    @Test
    public void refreshingTakesTheCurrentTime() {
        long before = System.currentTimeMillis();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(before));
        assertEquals(today, helper.refreshAndFormat("yyyy-MM-dd"));
        assertTrue(Long.parseLong(helper.getTimestamp()) >= before);

        // Re-pinning to FIXED first proves that refreshCalendar itself moves the calendar to now,
        // not the earlier refreshAndFormat call.
        helper.calendar.setTimeInMillis(FIXED);
        helper.refreshCalendar();
        long stamp = Long.parseLong(helper.getTimestamp());
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
    }
}
