/*
 * Checks three helpers the screens display through. Times are formatted as m:ss, or h:mm:ss from
 * one hour on. A stream status page is parsed into numbers and a title. Feed dates are parsed from
 * their RSS and ISO forms.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Rules of the shared screen pieces that the screens' time read-outs and track info rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPiecesTest {
    @Test
    public void timesShowMinutesAndSecondsAndHoursFromOneHourOn() {
        // Partial seconds are dropped, so 999 ms reads "0:00". 3723000 ms is 1 h 2 min 3 s, so it
        // reads "1:02:03".
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:01", TimeFormatter.formatTime(61000));
        assertEquals("59:59", TimeFormatter.formatTime(3599000));
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
    }

    @Test
    public void statusPageGivesTheStreamStatusAndOtherPagesNone() {
        StreamMetadata status = StreamMetadata.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,0,21,100,2,64,Tom &amp; Ann, live</body></html>");
        assertEquals(3, status.getCurrentListeners());
        assertEquals(0, status.getStatus());
        assertEquals(21, status.getPeakListeners());
        assertEquals(100, status.getMaxListeners());
        assertEquals(2, status.getUniqueListeners());
        assertEquals(64, status.getBitrate());
        assertEquals("Tom & Ann, live", status.getSongTitle());
        // Too few fields or non-numeric fields give null rather than a partial result.
        assertNull(StreamMetadata.parse("<html><body>3,1,21</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    @Test
    public void feedDatesInTheirUsualFormsAndNothingElse() {
        Date rss = DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT");
        // 1055217600000 ms is 10 June 2003, 04:00 UTC. The GMT, +0000 and ISO "Z" forms all give
        // that same instant, and text that is not a date gives null.
        assertEquals(1055217600000L, rss.getTime());
        assertEquals(rss, DateParser.parse("Tue, 10 Jun 2003 04:00:00 +0000"));
        assertEquals(rss, DateParser.parse("2003-06-10T04:00:00Z"));
        assertNull(DateParser.parse("soon"));
    }
}
