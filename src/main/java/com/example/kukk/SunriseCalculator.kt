package com.example.kukk

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * The sunrise equation of the Nautical Almanac Office, with the 90.833° zenith that allows for
 * refraction and the sun's disc. Accurate to a minute or two.
 */
object SunriseCalculator {
    private const val ZENITH = 90.833
    private const val HOUR = 3_600_000L

    /**
     * The first sunrise at the place, shifted by offsetMinutes, that is still after now, in the
     * phone's default time zone. Days without a sunrise (polar night or day) are skipped.
     */
    fun getNextSunrise(
        latitude: Double,
        longitude: Double,
        offsetMinutes: Int,
        now: Calendar = Calendar.getInstance()
    ): Calendar = (0..366).firstNotNullOf { days ->
        val day = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, days) }
        sunriseOn(day, latitude, longitude)
            ?.apply { add(Calendar.MINUTE, offsetMinutes) }
            ?.takeIf { it.after(now) }
    }

    // The sunrise on the calendar date of day, or null when the sun does not rise that day.
    private fun sunriseOn(day: Calendar, latitude: Double, longitude: Double): Calendar? {
        val lngHour = longitude / 15
        val t = day.get(Calendar.DAY_OF_YEAR) + (6 - lngHour) / 24
        val meanAnomaly = 0.9856 * t - 3.289
        val trueLongitude = normalize(
            meanAnomaly + 1.916 * sinDeg(meanAnomaly) + 0.020 * sinDeg(2 * meanAnomaly) + 282.634, 360.0
        )
        var rightAscension = normalize(Math.toDegrees(atan(0.91764 * tan(Math.toRadians(trueLongitude)))), 360.0)
        rightAscension += floor(trueLongitude / 90) * 90 - floor(rightAscension / 90) * 90
        val sinDec = 0.39782 * sinDeg(trueLongitude)
        val cosDec = cos(asin(sinDec))
        val cosH = (cosDeg(ZENITH) - sinDec * sinDeg(latitude)) / (cosDec * cosDeg(latitude))
        if (cosH > 1 || cosH < -1) return null
        val hourAngle = (360 - Math.toDegrees(acos(cosH))) / 15
        val localMeanTime = normalize(hourAngle + rightAscension / 15 - 0.06571 * t - 6.622, 24.0)
        val utcHours = normalize(localMeanTime - lngHour, 24.0)
        val utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
        var millis = utcMidnight + (utcHours * HOUR).toLong()
        // The UTC time of day is moved by a day where the zone's clock would show another date.
        val localClock = millis - utcMidnight + day.timeZone.getOffset(millis)
        if (localClock >= 24 * HOUR) millis -= 24 * HOUR else if (localClock < 0) millis += 24 * HOUR
        return Calendar.getInstance().apply { timeInMillis = millis }
    }

    private fun normalize(value: Double, range: Double) = ((value % range) + range) % range
    private fun sinDeg(degrees: Double) = sin(Math.toRadians(degrees))
    private fun cosDeg(degrees: Double) = cos(Math.toRadians(degrees))
}
