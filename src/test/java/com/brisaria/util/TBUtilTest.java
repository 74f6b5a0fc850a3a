/*
 * Checks TBUtil's date parsing and formatting, its day counts and its display strings. Server
 * dates carry milliseconds and a numeric zone, and a string that fails to parse, or null, becomes
 * the current time.
 */
package com.brisaria.util;

import com.brisaria.TBTestBase;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TBUtilTest extends TBTestBase {
    private static final long HOUR = 3600 * 1000L;

    private static void assertNow(Date date) {
        assertTrue(Math.abs(System.currentTimeMillis() - date.getTime()) < 5000);
    }

    @Test
    public void serverDatesParseAndUnreadableOnesBecomeNow() {
        // 1488702600000 ms is 2017-03-05 08:30 UTC, and the +0800 string names the same instant.
        assertEquals(1488702600000L, TBUtil.getDateFromString("2017-03-05T08:30:00.000Z").getTime());
        assertEquals(1488702600000L, TBUtil.getDateFromString("2017-03-05T16:30:00.000+0800").getTime());
        Date date = new Date(1488702600123L);
        // The formatter writes this date in UTC with its milliseconds and +0000, so the round trip
        // below returns the same instant.
        assertEquals("2017-03-05T08:30:00.123+0000", TBUtil.getStringFromDate(date));
        assertEquals(date, TBUtil.getDateFromString(TBUtil.getStringFromDate(date)));
        assertNow(TBUtil.getDateFromString(null));
        assertNow(TBUtil.getDateFromString("2017-03-05"));
        assertEquals("", TBUtil.getDayStringFromDate(null));
        assertEquals("", TBUtil.getTimeStringFromDate(null));
    }

    @Test
    public void daysCountCalendarDaysAndJoinedDaysCountWholeDays() {
        Calendar late = Calendar.getInstance();
        late.set(2017, Calendar.MARCH, 5, 23, 30);
        Calendar early = Calendar.getInstance();
        early.set(2017, Calendar.MARCH, 8, 0, 30);
        assertEquals("2017-03-05", TBUtil.getDayStringFromDate(late.getTime()));
        // Mar 5 23:30 to Mar 8 00:30 is only 25 hours past two days, but it spans three calendar
        // days, so the count is 3. Reversed order gives 0, not a negative number.
        assertEquals(3, TBUtil.daysBetween(late.getTime(), early.getTime()));
        assertEquals(0, TBUtil.daysBetween(early.getTime(), late.getTime()));
        early.set(2017, Calendar.MARCH, 5, 0, 30);
        assertEquals(0, TBUtil.daysBetween(early.getTime(), late.getTime()));

        assertEquals(1, TBUtil.getNumberOfJoinedDays());
        TBSharedPreferenceManager.getInstance().write("JOIN_DATE",
                TBUtil.getStringFromDate(new Date(System.currentTimeMillis() - 36 * HOUR)));
        // Before the write the test app counts 1. A join date 36 hours ago is one whole day, plus
        // the first day, which gives 2.
        assertEquals(2, TBUtil.getNumberOfJoinedDays());
    }

    @Test
    public void amountsShowTheirLargestUnitsTruncated() {
        assertEquals("59 s", TBUtil.secToString(59, app()));
        assertEquals("2 min", TBUtil.secToString(125, app()));
        assertEquals("1 h 1 min", TBUtil.secToString(3660, app()));
        // Zero minutes are left out, but the space after h stays. In the same way, 125 s drops its
        // last 5 s.
        assertEquals("2 h ", TBUtil.secToString(7200, app()));
        assertEquals("999 m", TBUtil.meterToString(999, app()));
        assertEquals("1 km", TBUtil.meterToString(1999, app()));
        // 5000 m in 1800 s is 5 km in half an hour, which gives 10. Zero seconds gives 0 rather
        // than a division error.
        assertEquals("10", TBUtil.averageSpeedToString(5000, 1800));
        assertEquals("0", TBUtil.averageSpeedToString(5000, 0));
    }
}
