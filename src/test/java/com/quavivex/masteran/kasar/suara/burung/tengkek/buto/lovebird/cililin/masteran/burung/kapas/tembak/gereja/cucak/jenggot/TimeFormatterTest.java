/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss, adding an hour field from one
 * hour up.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void minutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms is 65.999 s and prints 1:05, so the fraction is dropped, not rounded.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
