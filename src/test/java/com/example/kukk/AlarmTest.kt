package com.example.kukk

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Vibrator
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class AlarmTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var player: MediaPlayer? = null
    private var service: ServiceController<AlarmService>? = null
    private val vibrator get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    private val picked = Uri.parse("file:///sdcard/Alarms/Kukeke.ogg")

    @Before fun setUp() {
        phoneInTallinn()
        // The phone's sounds: the default alarm sound and one the user picked.
        for (uri in listOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), picked)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
    }

    @After fun stop() {
        service?.get()?.onStartCommand(Intent(AlarmService.ACTION_STOP_ALARM), 0, 99)
    }

    // The scheduled alarm goes off: its PendingIntent starts AlarmService, as on the phone.
    private fun fire() {
        val alarm = alarms().single()
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).fireAlarm(alarm)
        service = Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun scheduleAndFire() {
        AlarmScheduler.scheduleAlarm(app, Calendar.getInstance().apply { add(Calendar.MINUTE, 1) })
        fire()
    }

    private fun ringFromTheScreen(): ActivityScenario<MainActivity> {
        val scenario = compose.launch()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.until { alarms().isNotEmpty() }
        fire()
        compose.waitFor("PEATA")
        return scenario
    }

    @Test fun firedAlarmRingsAndBringsUpTheRingingScreen() {
        ringFromTheScreen().onActivity { activity ->
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        assertTrue(AlarmService.isRinging.value)
        compose.onNode(SemanticsMatcher("the clock") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) } == true
        }).assertExists()
        assertTrue(player!!.isPlaying && player!!.isLooping)
        val sound = shadowOf(player!!)
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), sound.dataSource)
        assertEquals(AudioAttributes.USAGE_ALARM, sound.audioAttributes.usage)
        assertEquals(1f, sound.leftVolume)
        assertTrue(vibrator.isVibrating)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(notification.fullScreenIntent).savedIntent.component?.className)
    }

    @Test fun peataStopsTheRingAndClosesTheScreen() {
        lateinit var activity: MainActivity
        ringFromTheScreen().onActivity { activity = it }
        compose.onNodeWithText("PEATA").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(AlarmService.ACTION_STOP_ALARM, stop.action)
        service!!.get().onStartCommand(stop, 0, 2)
        assertFalse(AlarmService.isRinging.value)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player!!).state)
        assertTrue(vibrator.isCancelled)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(activity.isFinishing)
    }

    @Test fun alarmFiredWhileSwitchedOffDoesNotRing() {
        scheduleAndFire()
        assertFalse(AlarmService.isRinging.value)
        assertNull(player)
        assertFalse(vibrator.isVibrating)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test fun soundOnlyDoesNotVibrateAndVibrationOnlyPlaysNoSound() {
        store { setAlarmEnabled(true); setAlarmMode(1) }
        scheduleAndFire()
        assertTrue(player!!.isPlaying)
        assertFalse(vibrator.isVibrating)
        stop()
        player = null
        store { setAlarmMode(2) }
        scheduleAndFire()
        assertNull(player)
        assertTrue(vibrator.isVibrating)
    }

    @Test fun fadeInPlaysThePickedSoundRisingFromSilenceToFullOverTheStoredMinutes() {
        store { setAlarmEnabled(true); setAlarmRingtone(picked.toString()); setFadeInEnabled(true); setFadeInDuration(2) }
        scheduleAndFire()
        val sound = shadowOf(player!!)
        assertEquals(DataSource.toDataSource(app, picked), sound.dataSource)
        assertEquals(0f, sound.leftVolume)
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertEquals(0.5f, sound.leftVolume, 0.01f)
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertEquals(1f, sound.leftVolume)
    }

    @Test fun aNewAlarmReplacesTheOldOneAndIsSetEvenWithoutExactAlarms() {
        val time = Calendar.getInstance().apply { add(Calendar.HOUR, 5) }
        AlarmScheduler.scheduleAlarm(app, Calendar.getInstance().apply { add(Calendar.HOUR, 3) })
        AlarmScheduler.scheduleAlarm(app, time)
        assertEquals(time.timeInMillis, alarms().single().triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().single().windowLengthMs)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.scheduleAlarm(app, time)
        assertEquals(time.timeInMillis, alarms().single().triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms().single().windowLengthMs)
    }
}
