package com.example.kukk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = phoneInTallinn()

    private fun sunrise(offset: Int) = SunriseCalculator.getNextSunrise(LAT, LON, offset).timeInMillis

    @Test fun startShowsTheScreenWithTimesFromTheStoredLocation() {
        store { setLastLocation(LAT, LON) }
        compose.launch()
        compose.onNodeWithText("Äratus: VÄLJAS").assertExists()
        compose.onNodeWithText("Nihutus: Täpselt tõusul").assertExists()
        compose.waitFor(hhmm(sunrise(0)))
        compose.onAllNodesWithText(hhmm(sunrise(0))).assertCountEquals(2)
        compose.onNodeWithText("Äratuseni", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Luba täpsed äratused").assertDoesNotExist()
    }

    @Test fun firstStartAsksForPermissionsAndRefreshesTheAlarmOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        store { setAlarmEnabled(true) }
        compose.launch().onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(
                listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
                request.requestedPermissions.toList()
            )
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED }
            )
        }
        compose.until { alarms().isNotEmpty() }
        assertEquals(sunrise(0), alarms().single().triggerAtMs)
    }

    @Test fun switchOnStoresTheLocationAndSchedulesTheAlarmAtTheShownTime() {
        compose.launch()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.until { alarms().isNotEmpty() }
        assertEquals(true, stored { alarmEnabled })
        assertEquals(LAT to LON, stored { lastLocation })
        assertEquals(sunrise(0), alarms().single().triggerAtMs)
        compose.waitFor("Äratus: SEES")
        compose.onAllNodesWithText(hhmm(sunrise(0))).assertCountEquals(2)
        compose.onNodeWithText("Äratuseni", substring = true).assertExists()
    }

    @Test fun exactAlarmButtonOpensThisAppsSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        compose.launch()
        compose.onNodeWithText("Luba täpsed äratused").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.action)
        assertEquals("package:com.example.kukk", intent.dataString)
    }

    @Test fun modeIsStoredAndOnlySoundingModesShowTheSoundControls() {
        compose.launch()
        compose.onNodeWithText("Muuda").performClick()
        compose.onNodeWithText("Ainult vibra").performClick()
        compose.until { stored { alarmMode } == 2 }
        compose.waitForIdle()
        compose.onNodeWithText("Helin", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Sujuv äratus").assertDoesNotExist()
        compose.onNodeWithText("Muuda").performClick()
        compose.onNodeWithText("Ainult heli").performClick()
        compose.waitFor("Sujuv äratus")
        assertEquals(1, stored { alarmMode })
        compose.onNodeWithText("Helin: Vaikeheli").assertExists()
    }

    @Test fun pickedRingtoneIsStoredAndItsTitleShown() {
        val picked = Uri.parse("file:///sdcard/Alarms/Kukeke.ogg")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), ShadowMediaPlayer.MediaInfo(1000, 0))
        val scenario = compose.launch()
        compose.onNodeWithText("Helin: Vaikeheli").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.action)
            assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))
            shadowOf(activity).receiveResult(
                request, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
            )
        }
        compose.waitFor("Helin: Kukeke.ogg")
        assertEquals(picked.toString(), stored { alarmRingtone })
        store { setAlarmRingtone("content://media/internal/audio/media/404") }
        compose.waitFor("Helin: Valitud heli")
    }

    @Test fun fadeInShowsTheSliderThatStoresTheMinutes() {
        compose.launch()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitFor("Kestus: 5 min")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        compose.waitFor("Kestus: 8 min")
        assertEquals(true, stored { fadeInEnabled })
        assertEquals(8, stored { fadeInDuration })
    }

    @Test fun offsetButtonsShiftTheAlarmTimeAndReschedule() {
        store { setAlarmEnabled(true) }
        compose.launch()
        compose.onNodeWithText("+1h").performClick()
        compose.waitFor("Nihutus: + 1h")
        compose.waitFor(hhmm(sunrise(60)))
        compose.onNodeWithText(hhmm(sunrise(0))).assertExists()
        compose.until { alarms().singleOrNull()?.triggerAtMs == sunrise(60) }
        compose.onNodeWithText("-5m").performClick()
        compose.waitFor("Nihutus: + 55m")
        compose.until { alarms().singleOrNull()?.triggerAtMs == sunrise(55) }
        compose.onNode(hasClickAction() and !isToggleable() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        compose.waitFor("Nihutus: Täpselt tõusul")
        compose.until { alarms().singleOrNull()?.triggerAtMs == sunrise(0) }
        compose.onNodeWithText("-5m").performClick()
        compose.waitFor("Nihutus: - 5m")
        assertEquals(-5, stored { offsetMinutes })
    }
}
