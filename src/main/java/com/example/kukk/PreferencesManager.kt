/*
 * Keeps alarm settings and the last known location in one Preferences DataStore named "settings".
 * Each value is exposed as a Flow mapped from the same data stream, so any write can re-emit every
 * flow. Missing keys fall back to defaults (false, 0, 5, or null). Each setter runs one suspend
 * edit that applies its change atomically before returning.
 */
package com.example.kukk

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this name, so every PreferencesManager,
 * whatever Context it is given, reads and writes the same file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PreferencesManager(private val context: Context) {
    
    // The key strings are what gets persisted, so renaming one makes any value stored under the
    // old name unreachable.
    companion object {
        val ALARM_ENABLED = booleanPreferencesKey("alarm_enabled")
        val OFFSET_MINUTES = intPreferencesKey("offset_minutes")
        val LAST_LATITUDE = doublePreferencesKey("last_latitude")
        val LAST_LONGITUDE = doublePreferencesKey("last_longitude")
        val ALARM_MODE = intPreferencesKey("alarm_mode")
        val ALARM_RINGTONE = stringPreferencesKey("alarm_ringtone")
        val FADE_IN_ENABLED = booleanPreferencesKey("fade_in_enabled")
        val FADE_IN_DURATION = intPreferencesKey("fade_in_duration")
    }

    val alarmEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[ALARM_ENABLED] ?: false }

    val offsetMinutes: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[OFFSET_MINUTES] ?: 0 }

    val alarmMode: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[ALARM_MODE] ?: 0 }

    // This flow has no default: null means no ringtone is stored.
    val alarmRingtone: Flow<String?> = context.dataStore.data
        .map { preferences -> preferences[ALARM_RINGTONE] }
        
    val fadeInEnabled: Flow<Boolean> = context.dataStore.data
        .map { preferences -> preferences[FADE_IN_ENABLED] ?: false }
        
    // An unset duration reads as 5, which setFadeInDuration treats as minutes.
    val fadeInDuration: Flow<Int> = context.dataStore.data
        .map { preferences -> preferences[FADE_IN_DURATION] ?: 5 }

    // Emits null until both coordinates have been stored
    val lastLocation: Flow<Pair<Double, Double>?> = context.dataStore.data
        .map { preferences ->
            val lat = preferences[LAST_LATITUDE]
            val lng = preferences[LAST_LONGITUDE]
            if (lat != null && lng != null) Pair(lat, lng) else null
        }

    suspend fun setAlarmEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[ALARM_ENABLED] = enabled
        }
    }

    suspend fun setOffsetMinutes(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[OFFSET_MINUTES] = minutes
        }
    }

    // The read and the write happen in one edit transaction, so concurrent adds are not lost. An
    // unset offset counts as 0, so adding -10 gives -10. There is no clamping.
    suspend fun addOffsetMinutes(change: Int) {
        context.dataStore.edit { preferences ->
            preferences[OFFSET_MINUTES] = (preferences[OFFSET_MINUTES] ?: 0) + change
        }
    }

    suspend fun setAlarmMode(mode: Int) {
        context.dataStore.edit { preferences ->
            preferences[ALARM_MODE] = mode
        }
    }

    suspend fun setLastLocation(latitude: Double, longitude: Double) {
        // Both coordinates are written in the same edit, so lastLocation never pairs a new
        // latitude with an old longitude.
        context.dataStore.edit { preferences ->
            preferences[LAST_LATITUDE] = latitude
            preferences[LAST_LONGITUDE] = longitude
        }
    }

    suspend fun setAlarmRingtone(uri: String?) {
        context.dataStore.edit { preferences ->
            if (uri != null) {
                preferences[ALARM_RINGTONE] = uri
            } else {
                // Passing null removes the key instead of storing a value, which makes
                // alarmRingtone emit null again.
                preferences.remove(ALARM_RINGTONE)
            }
        }
    }
    
    suspend fun setFadeInEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[FADE_IN_ENABLED] = enabled
        }
    }
    
    suspend fun setFadeInDuration(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[FADE_IN_DURATION] = minutes
        }
    }
}
