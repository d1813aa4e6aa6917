/*
 * Checks that TimeFormatter.format turns milliseconds into minutes and two-digit seconds, dropping
 * the part below a second (65999 gives 1:05) and with no hour field (720000 gives 12:00).
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("12:00", TimeFormatter.format(720000));
    }
}
