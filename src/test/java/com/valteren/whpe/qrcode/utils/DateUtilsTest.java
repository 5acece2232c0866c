/*
 * Checks DateUtils conversions with the pattern MM.dd.yyyy. Surrounding spaces are accepted, and a
 * null date formats as an empty string. Month 13 rolls over into the next year when parsing is
 * lenient, but throws ParseException when parsing is strict.
 */
package com.valteren.whpe.qrcode.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.text.ParseException;
import java.util.Date;

public class DateUtilsTest {

    @Test
    public void parsesAndFormats() throws ParseException {
        Date date = DateUtils.convertStringToDate(" 03.15.2024 ");
        assertEquals("03.15.2024", DateUtils.convertDateToString(date));
        assertEquals("00:00 15/03/2024", DateUtils.getTopupDateTimeString(date));
        assertEquals("00:10:01", DateUtils.getAddDateTimeString(date));
        assertEquals("", DateUtils.getDateTime("HH:mm", null));
    }

    @Test
    public void lenientParsingRollsOverWhileStrictParsingRefuses() throws ParseException {
        // Month 13 of 2024 becomes January 2025, and the day stays at 15.
        assertEquals("01.15.2025", DateUtils.convertDateToString(DateUtils.convertStringToDate("13.15.2024")));
        assertNull(DateUtils.conventString2DateString("MM.dd.yyyy", "bad"));
        try {
            DateUtils.convertStringToDateWithLenient("MM.dd.yyyy", "13.15.2024");
            throw new AssertionError("strict parsing accepted month 13");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void mainRuns() {
        DateUtils.main(new String[0]);
    }
}
