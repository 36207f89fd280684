package com.example.kukk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object AlarmScheduler {
    /**
     * Sets the one alarm of the app for time, replacing an earlier one, because the PendingIntent
     * is the same. When it goes off, AlarmService starts ringing.
     */
    fun scheduleAlarm(context: Context, time: Calendar) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val ring = PendingIntent.getForegroundService(
            context, 0, Intent(context, AlarmService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Without the exact-alarm permission (API 31+) the nearest allowed alarm is set instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.timeInMillis, ring)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.timeInMillis, ring)
        }
    }
}
