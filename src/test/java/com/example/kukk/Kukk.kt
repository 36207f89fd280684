package com.example.kukk

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.text.SimpleDateFormat
import java.util.Locale

// What the tests share: the phone as a user has it (location granted, the phone in Tallinn, exact
// alarms allowed, an empty store), short ways to read and write the store, and to wait on the screen.
const val LAT = 59.437
const val LON = 24.754

val app: Application get() = ApplicationProvider.getApplicationContext()

fun phoneInTallinn() {
    runBlocking { app.dataStore.edit { it.clear() } }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = LAT
        longitude = LON
    })
}

fun store(write: suspend PreferencesManager.() -> Unit) = runBlocking { PreferencesManager(app).write() }

fun <T> stored(read: PreferencesManager.() -> Flow<T>): T = runBlocking { PreferencesManager(app).read().first() }

fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

fun hhmm(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis)

fun ComposeTestRule.launch() = ActivityScenario.launch(MainActivity::class.java).also { waitForIdle() }

// The main looper runs between the checks, as it does on the phone.
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(5000) { waitForIdle(); condition() }

fun ComposeTestRule.waitFor(text: String) = until { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
