/*
 * Checks SunriseCalculator.getNextSunrise, which takes a latitude, a longitude, an offset in
 * minutes and a starting moment, and returns a Calendar for the next sunrise plus offset that has
 * not yet passed at that moment. Expected moments are built in a named zone in 2026.
 */
package com.example.kukk

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class SunriseCalculatorTest {
    private fun tallinn(month: Int, day: Int, hour: Int, minute: Int = 0) = at("Europe/Tallinn", month, day, hour, minute)

    private fun at(zone: String, month: Int, day: Int, hour: Int, minute: Int = 0): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(zone)).apply {
            // Clears the fields first so the seconds and milliseconds that getInstance takes from
            // the current time drop out, leaving each expected moment exact to the minute.
            clear()
            set(2026, month - 1, day, hour, minute)
        }

    /**
     * Allows 2 × 60 000 = 120 000 ms either way between the expected and computed moments.
     */
    private fun assertNear(expected: Calendar, actual: Calendar) =
        assertEquals(expected.timeInMillis.toDouble(), actual.timeInMillis.toDouble(), 2 * 60_000.0)

    @Test fun sunriseAtKnownPlacesAndDates() {
        // Each call starts at local midnight, so the sunrise later that same day is the one
        // expected.
        assertNear(tallinn(6, 21, 4, 2), SunriseCalculator.getNextSunrise(LAT, LON, 0, tallinn(6, 21, 0)))
        assertNear(tallinn(12, 21, 9, 18), SunriseCalculator.getNextSunrise(LAT, LON, 0, tallinn(12, 21, 0)))
        // Tokyo's sunrise falls on the day before in UTC, and is still today's.
        assertNear(at("Asia/Tokyo", 6, 21, 4, 25), SunriseCalculator.getNextSunrise(35.68, 139.69, 0, at("Asia/Tokyo", 6, 21, 0)))
    }

    @Test fun offsetShiftsTheSunriseAndAPassedMomentRollsToTheNextDay() {
        val sunrise = SunriseCalculator.getNextSunrise(LAT, LON, 0, tallinn(12, 21, 0))
        val later = SunriseCalculator.getNextSunrise(LAT, LON, 45, tallinn(12, 21, 0))
        // The offset has to be exact: 45 × 60 000 = 2 700 000 ms later, because both calls start
        // from the same moment.
        assertEquals(sunrise.timeInMillis + 45 * 60_000, later.timeInMillis)
        // At noon that day's 09:18 sunrise has passed, so the answer rolls to the next morning.
        assertNear(tallinn(12, 22, 9, 18), SunriseCalculator.getNextSunrise(LAT, LON, 0, tallinn(12, 21, 12)))
        // 08:18 has passed at 09:00, though the sunrise itself has not.
        assertNear(tallinn(12, 22, 8, 18), SunriseCalculator.getNextSunrise(LAT, LON, -60, tallinn(12, 21, 9)))
    }

    @Test fun polarNightWaitsForTheFirstSunriseOfTheYear() {
        // At 69.65° N there is no sunrise in late December, so the test expects the first sunrise
        // to come in January 2027.
        val tromso = SunriseCalculator.getNextSunrise(69.65, 18.96, 0, tallinn(12, 21, 12))
        assertEquals(2027, tromso.get(Calendar.YEAR))
        assertEquals(Calendar.JANUARY, tromso.get(Calendar.MONTH))
    }
}
