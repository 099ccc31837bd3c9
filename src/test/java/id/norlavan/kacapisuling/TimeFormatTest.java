/*
 * Checks formatTime on millisecond inputs at the edges where the minutes roll over and an hours
 * field appears.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesThenHoursAtTheirBoundaries() {
        assertEquals("0:00", TimeFormat.formatTime(0));
        assertEquals("0:59", TimeFormat.formatTime(59999));
        assertEquals("1:00", TimeFormat.formatTime(60000));
        assertEquals("59:59", TimeFormat.formatTime(3599999));
        assertEquals("1:00:00", TimeFormat.formatTime(3600000));
        // 36065000 ms is 10 h, 1 min and 5 s; once hours show, minutes and seconds are padded to
        // two digits.
        assertEquals("10:01:05", TimeFormat.formatTime(36065000));
    }
}
