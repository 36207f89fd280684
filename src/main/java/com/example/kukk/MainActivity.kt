/*
 * Runs a sunrise alarm screen in Jetpack Compose. Settings come from PreferencesManager as flows
 * collected into Compose state, and AlarmService.isRinging picks between a full-screen stop view
 * and the settings view. refreshAlarm is the single path to scheduling: it gets a location from
 * the fused location client, stores it, asks SunriseCalculator for the next sunrise with the
 * offset and hands that time to AlarmScheduler. The switch, the offset buttons, the reset button
 * and the permission result all write to preferences first and then call refreshAlarm, while the
 * displayed times are recomputed from the stored location and offset.
 */
package com.example.kukk

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The activity only hosts the Compose tree; all state and side effects live in SunriseAlarmScreen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SunriseAlarmScreen()
            }
        }
    }
}

@Composable
fun SunriseAlarmScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one PreferencesManager for the life of this composition instead of creating a
    // new one on every recomposition.
    val preferencesManager = remember { PreferencesManager(context) }
    
    // Each collectAsState shows its initial value until the first emission, so alarmEnabled
    // briefly reads false even when the stored flag is true; the startup effect below depends on
    // this.
    val alarmEnabled by preferencesManager.alarmEnabled.collectAsState(initial = false)
    val offsetMinutes by preferencesManager.offsetMinutes.collectAsState(initial = 0)
    val lastLocation by preferencesManager.lastLocation.collectAsState(initial = null)
    // alarmMode is used directly as an index into modes, so stored values must stay in 0..2; the
    // dropdown only writes indices taken from modes.
    val alarmMode by preferencesManager.alarmMode.collectAsState(initial = 0)
    val alarmRingtone by preferencesManager.alarmRingtone.collectAsState(initial = null)
    val fadeInEnabled by preferencesManager.fadeInEnabled.collectAsState(initial = false)
    val fadeInDuration by preferencesManager.fadeInDuration.collectAsState(initial = 5)
    
    // collectAsState without an initial value reads the flow's current value, so the first frame
    // already shows the right screen.
    val isRinging by AlarmService.isRinging.collectAsState()
    
    // Close the app once the alarm stops ringing
    var wasRinging by remember { mutableStateOf(false) }
    // This effect restarts on every change of isRinging, and wasRinging keeps the previous value,
    // so only a true-to-false change closes the task. Starting with false means a launch while the
    // alarm is not ringing never closes the app.
    LaunchedEffect(isRinging) {
        if (wasRinging && !isRinging) {
            (context as? Activity)?.finishAndRemoveTask()
        }
        wasRinging = isRinging
    }
    // The default true keeps the exact-alarm button hidden until the check below says otherwise;
    // the check runs once, on first composition.
    var canScheduleExactAlarms by remember { mutableStateOf(true) }
    var isModeMenuExpanded by remember { mutableStateOf(false) }
    val modes = listOf("Heli ja vibra", "Ainult heli", "Ainult vibra")
    
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            // A missing AlarmManager is treated as permission granted rather than showing the
            // button.
            canScheduleExactAlarms = alarmManager?.canScheduleExactAlarms() ?: true
        }
    }

    // The screen is kept on only while ringing, and the flag is cleared again as soon as isRinging
    // turns false.
    LaunchedEffect(isRinging) {
        val activity = context as? Activity
        if (isRinging) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    val ringtonePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The picker may return no URI, and a null is stored in that case, which the label
            // later shows as the default sound. A cancelled picker keeps the stored value.
            val uri: Uri? = result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            scope.launch {
                preferencesManager.setAlarmRingtone(uri?.toString())
            }
        }
    }
    
    // nextSunriseTime includes the user offset and is the alarm time; actualSunriseTime is the
    // same calculation with offset 0, for display only.
    var nextSunriseTime by remember { mutableStateOf<Calendar?>(null) }
    var actualSunriseTime by remember { mutableStateOf<Calendar?>(null) }
    var currentTime by remember { mutableStateOf(System.currentTimeMillis()) }
    
    // Update countdown every second
    LaunchedEffect(Unit) {
        // A one-second tick drives both the ringing clock and the countdown; the loop ends when
        // the composable leaves the composition and its effect is cancelled.
        while (true) {
            currentTime = System.currentTimeMillis()
            delay(1000)
        }
    }
    
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }

    // Fetches the current location and reschedules the alarm when it is enabled
    fun refreshAlarm() {
        // With the alarm off the function returns at once and does not touch an alarm that is
        // already scheduled.
        if (alarmEnabled) {
            try {
                // No cancellation token is passed and no failure listener is added, so a failed or
                // null location leaves the stored location and the schedule unchanged.
                fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                    .addOnSuccessListener { location: Location? ->
                        location?.let {
                            // The preference write is a suspend call, so the success callback
                            // starts a coroutine in the screen's scope and schedules only after
                            // the location is stored.
                            scope.launch {
                                preferencesManager.setLastLocation(it.latitude, it.longitude)
                                // offsetMinutes is read when the location arrives, not when
                                // refreshAlarm was called.
                                val alarmTime = SunriseCalculator.getNextSunrise(it.latitude, it.longitude, offsetMinutes)
                                AlarmScheduler.scheduleAlarm(context, alarmTime)
                            }
                        }
                    }
            } catch (e: SecurityException) {
                // getCurrentLocation throws SecurityException when location permission is missing;
                // the error is only logged and nothing is scheduled.
                Log.e("MainActivity", "Permission error", e)
            }
        }
    }
    
    // The grant result is ignored; refreshAlarm runs either way, and a denial ends in the
    // SecurityException branch above.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { _ ->
            refreshAlarm()
        }
    )

    // On first composition either the permission is already there and the alarm is refreshed, or
    // location (and on API 33 and later notification) permission is requested and the refresh
    // happens in the result callback.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED) {
            // alarmEnabled holds its initial false until the stored flag arrives, so that is
            // awaited before refreshing.
            val storedEnabled = preferencesManager.alarmEnabled.first()
            // snapshotFlow emits the composed alarmEnabled each time it changes, and first
            // suspends until it equals the stored flag; for example stored true waits until the
            // collected state turns true instead of refreshing with false.
            snapshotFlow { alarmEnabled }.first { it == storedEnabled }
            refreshAlarm()
        } else {
            // Coarse location is enough here because the sunrise time only needs an approximate
            // position.
            val permissionsToRequest = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            locationPermissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    // This effect recomputes both times whenever the stored location or offset changes; with no
    // stored location both stay null and are shown as "--:--".
    LaunchedEffect(lastLocation, offsetMinutes) {
        lastLocation?.let { (lat, lon) ->
            nextSunriseTime = SunriseCalculator.getNextSunrise(lat, lon, offsetMinutes)
            actualSunriseTime = SunriseCalculator.getNextSunrise(lat, lon, 0)
        }
    }



    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // While ringing, only the live clock and the large stop button are shown.
        if (isRinging) {
            // Screen when alarm is ringing
            Text(
                text = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(currentTime),
                style = MaterialTheme.typography.displayLarge
            )

            Spacer(modifier = Modifier.height(48.dp))
            
            // The stop action is sent as an intent to AlarmService, and the task is finished at
            // once rather than waiting for isRinging to turn false.
            Button(
                onClick = { 
                    val stopIntent = Intent(context, AlarmService::class.java).apply {
                        action = AlarmService.ACTION_STOP_ALARM
                    }
                    context.startService(stopIntent)
                    // Also close the activity properly
                    (context as? Activity)?.finishAndRemoveTask()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.6f),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                Text("PEATA")
            }
        } else {
            // Normal operational screen
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The label shows the collected flag, so it follows the stored value, not the
                // switch's own position.
                Text(
                    text = "Äratus: ${if (alarmEnabled) "SEES" else "VÄLJAS"}",
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The flag is written before refreshAlarm so the new value can be stored first;
                // both run in one coroutine in that order.
                Switch(
                    checked = alarmEnabled,
                    onCheckedChange = { enabled ->
                        scope.launch {
                            preferencesManager.setAlarmEnabled(enabled)
                            refreshAlarm()
                        }
                    }
                )
            }
            
            // canScheduleExactAlarms is only updated on API 31 and later, so the SDK check repeats
            // the guard for the button that opens the matching settings screen.
            if (!canScheduleExactAlarms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                            // The package URI opens the exact-alarm setting for this app rather
                            // than a general list.
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                        context.startActivity(intent)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) {
                    Text("Luba täpsed äratused")
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            Box(contentAlignment = Alignment.TopStart) {
                // The field is read-only and only displays the current mode; changes go through
                // the dropdown opened by the trailing button.
                OutlinedTextField(
                    value = modes[alarmMode],
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(0.8f),
                    readOnly = true,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    label = { Text("Režiim") },
                    trailingIcon = {
                        TextButton(
                            onClick = { isModeMenuExpanded = true }
                        ) {
                            Text("Muuda")
                        }
                    }
                )
                
                DropdownMenu(
                    expanded = isModeMenuExpanded,
                    onDismissRequest = { isModeMenuExpanded = false }
                ) {
                    // The stored mode is the item's position in modes, which keeps stored values
                    // and labels aligned.
                    modes.forEachIndexed { index, modeName ->
                        DropdownMenuItem(
                            text = { Text(modeName) },
                            onClick = {
                                scope.launch {
                                    preferencesManager.setAlarmMode(index)
                                }
                                isModeMenuExpanded = false
                            }
                        )
                    }
                }
            }

            // The zigzag appears for modes 0 and 2, the modes whose condition here includes
            // vibration, and only while the alarm is enabled.
            if ((alarmMode == 0 || alarmMode == 2) && alarmEnabled) {
                Canvas(modifier = Modifier.height(20.dp).fillMaxWidth(0.6f).padding(vertical = 4.dp)) {
                    val width = size.width
                    val height = size.height
                    val peaks = 40
                    // The width is split into 40 segments; for example a width of 240 px gives
                    // stepX 6, and odd points go to the bottom edge and even points to the top,
                    // giving 20 teeth.
                    val stepX = width / peaks
                    val path = Path().apply {
                        moveTo(0f, 0f)
                        for (i in 1..peaks) {
                            lineTo(i * stepX, if (i % 2 == 1) height else 0f)
                        }
                    }
                    drawPath(path, color = Color.Gray, style = Stroke(width = 1.5.dp.toPx()))
                }
            }

            // Modes 0 and 1 show the ringtone and fade-in controls.
            if (alarmMode == 0 || alarmMode == 1) {
                TextButton(
                    onClick = {
                    val ringtoneIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Vali äratusheli")
                        // The current choice is preselected in the picker; with no stored URI null
                        // is passed.
                        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmRingtone?.let { Uri.parse(it) })
                        // The picker offers a default entry but no silent entry.
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    }
                    ringtonePickerLauncher.launch(ringtoneIntent)
                }) {
                    // Keyed on alarmRingtone, so the title lookup runs only when the stored URI
                    // changes. A null URI shows "Vaikeheli", and any exception during the lookup
                    // shows "Valitud heli".
                    val currentRingtoneName = remember(alarmRingtone) {
                        alarmRingtone?.let { uri ->
                            try {
                                RingtoneManager.getRingtone(context, Uri.parse(uri)).getTitle(context)
                            } catch (e: Exception) {
                                "Valitud heli"
                            }
                        } ?: "Vaikeheli"
                    }
                    Text("Helin: $currentRingtoneName")
                }
                
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text("Sujuv äratus")
                    Spacer(modifier = Modifier.width(8.dp))
                    Switch(
                        checked = fadeInEnabled,
                        onCheckedChange = { enabled ->
                            scope.launch {
                                preferencesManager.setFadeInEnabled(enabled)
                            }
                        }
                    )
                }
                
                if (fadeInEnabled) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Kestus: $fadeInDuration min", style = MaterialTheme.typography.bodySmall)
                        // With range 1..10 and 8 steps the slider snaps to the ten whole values 1
                        // to 10, so toInt loses nothing. Each drag update launches its own write.
                        Slider(
                            value = fadeInDuration.toFloat(),
                            onValueChange = { scope.launch { preferencesManager.setFadeInDuration(it.toInt()) } },
                            valueRange = 1f..10f,
                            steps = 8,
                            modifier = Modifier.fillMaxWidth(0.6f)
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Äratuse aeg:", style = MaterialTheme.typography.labelLarge)
                Text(
                    text = nextSunriseTime?.let { 
                        // Only hours and minutes are shown; the date of the next sunrise is not
                        // displayed.
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(it.time) 
                    } ?: "--:--",
                    style = MaterialTheme.typography.displayMedium
                )
                
                // Countdown to alarm
                nextSunriseTime?.let { alarmTime ->
                    val diff = alarmTime.timeInMillis - currentTime
                    // The countdown is hidden once the alarm time has passed or the alarm is off.
                    // nextSunriseTime is recomputed only on location or offset changes, so it
                    // stays hidden until one of them changes.
                    if (diff > 0 && alarmEnabled) {
                        // For diff 3,723,000 ms: hours 1, minutes 62 % 60 = 2, seconds 3723 % 60 =
                        // 3, giving "1h 2m 3s". Under an hour the hours part is left out.
                        val hours = diff / (1000 * 60 * 60)
                        val minutes = (diff / (1000 * 60)) % 60
                        val seconds = (diff / 1000) % 60
                        val countdownText = if (hours > 0) {
                            "Äratuseni: ${hours}h ${minutes}m ${seconds}s"
                        } else {
                            "Äratuseni: ${minutes}m ${seconds}s"
                        }
                        Text(
                            text = countdownText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.secondary
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(4.dp))
                
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The real sunrise time is shown next to the alarm time so the effect of the
                    // offset is visible.
                    Text("Päikesetõus: ", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = actualSunriseTime?.let { 
                            SimpleDateFormat("HH:mm", Locale.getDefault()).format(it.time) 
                        } ?: "--:--",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // formatOffset turns the stored minutes into a signed hours-and-minutes label.
                Text(
                    text = "Nihutus: ${formatOffset(offsetMinutes)}",
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(modifier = Modifier.width(16.dp))
                // Reset stores 0 and then refreshes, so the alarm goes back to sunrise itself.
                IconButton(
                    onClick = { 
                        scope.launch {
                            preferencesManager.setOffsetMinutes(0)
                            refreshAlarm()
                        }
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Nihutamise nupud
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // One refresh callback is shared by all six buttons, so every offset change
                // reschedules through refreshAlarm.
                val onFinished = { refreshAlarm() }
                // Steps of 1, 5 and 60 minutes in both directions; for example two "+1h" presses
                // and one "-5m" press give an offset of 115.
                CompactOffsetButton("-1h", -60, scope, preferencesManager, onFinished)
                CompactOffsetButton("-5m", -5, scope, preferencesManager, onFinished)
                CompactOffsetButton("-1m", -1, scope, preferencesManager, onFinished)
                CompactOffsetButton("+1m", 1, scope, preferencesManager, onFinished)
                CompactOffsetButton("+5m", 5, scope, preferencesManager, onFinished)
                CompactOffsetButton("+1h", 60, scope, preferencesManager, onFinished)
            }
        }
    }
}

/**
 * Adds change to the stored offset and then calls onFinished in the same coroutine, so the refresh
 * runs only after the write has finished.
 */
@Composable
fun CompactOffsetButton(
    label: String,
    change: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: PreferencesManager,
    onFinished: () -> Unit
) {
    FilledTonalButton(
        onClick = {
            scope.launch {
                // The change is added to the stored offset in one edit. The sum is stored without
                // any bound.
                prefs.addOffsetMinutes(change)
                // Calling onFinished after the write keeps the refresh ordered after the new
                // offset is stored, though refreshAlarm reads the offset from the collected state.
                onFinished()
            }
        },
        modifier = Modifier.height(32.dp).width(48.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1
        )
    }
}

/**
 * Turns a minute offset into a label: 0 gives "Täpselt tõusul", 75 gives "+ 1h 15m", -60 gives "-
 * 1h" and 5 gives "+ 5m", with a space after the sign.
 */
fun formatOffset(minutes: Int): String {
    if (minutes == 0) return "Täpselt tõusul"
    val sign = if (minutes > 0) "+" else "-"
    val absMins = kotlin.math.abs(minutes)
    val h = absMins / 60
    val m = absMins % 60
    
    val parts = mutableListOf<String>()
    if (h > 0) parts.add("${h}h")
    // Minutes are added when non-zero or when there are no hours, so a whole-hour offset has no
    // "0m", and zero never reaches this line because of the early return.
    if (m > 0 || h == 0) parts.add("${m}m")
    
    return "$sign " + parts.joinToString(" ")
}
