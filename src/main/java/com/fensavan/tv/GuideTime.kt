package com.fensavan.tv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.util.TimeZone
import kotlin.math.abs

/**
 * Decides how the guide's times are shown. There are two knobs: a [zone] to render in, and a
 * per-source shift in minutes.
 */
object GuideTime {

    private const val PREFERENCES = "fensavan_guide_time"
    private const val KEY_ZONE = "zone"

    /** Shift range, in 30-minute steps — GMT-12 to GMT+14. */
    const val STEP_MINUTES = 30
    const val MIN_MINUTES = -12 * 60
    const val MAX_MINUTES = 14 * 60

    /** Render in this zone; null means the device's own. */
    var zoneId: String? by mutableStateOf(null)
        private set

    /** Incremented whenever a source shift changes. */
    var version: Int by mutableIntStateOf(0)
        private set

    private val sourceMinutes = HashMap<String, Int>()

    val zone: TimeZone
        get() = zoneId?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // TimeZone.getTimeZone silently falls back to GMT for an unknown id, so a stored id no
        // longer offered by the device is dropped and the device zone is used.
        zoneId = prefs.getString(KEY_ZONE, null)?.takeIf { it in TimeZone.getAvailableIDs() }
        // Cleared first so that shifts removed since the last load do not linger.
        sourceMinutes.clear()
        for ((key, value) in prefs.all) {
            // Shifts share this file with the zone key and are told apart by the prefix; values
            // that are not Int are skipped.
            if (key.startsWith("shift:") && value is Int) {
                sourceMinutes[key.removePrefix("shift:")] = value
            }
        }
    }

    fun setZone(context: Context, id: String?) {
        zoneId = id
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            if (id == null) remove(KEY_ZONE) else putString(KEY_ZONE, id)
        }
    }

    /**
     * A missing entry means no shift.
     */
    fun sourceShiftMinutes(sourceId: String): Int = sourceMinutes[sourceId] ?: 0

    fun setSourceShift(context: Context, sourceId: String, minutes: Int) {
        val clamped = minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)
        // A zero shift is removed rather than stored, keeping absence and zero the same thing;
        // clamping maps 1000 to 840.
        if (clamped == 0) sourceMinutes.remove(sourceId) else sourceMinutes[sourceId] = clamped
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            if (clamped == 0) remove("shift:$sourceId") else putInt("shift:$sourceId", clamped)
        }
        // The map is not observable state, so readers watch this counter to see shift changes.
        version ++
    }

    /** "+1 h 30 min" / "−12 h" / "None" — for the settings lines. */
    fun describe(minutes: Int): String {
        if (minutes == 0) return "None"
        val sign = if (minutes > 0) "+" else "−"
        val h = abs(minutes) / 60
        val m = abs(minutes) % 60
        return sign + listOfNotNull(
            if (h > 0) "$h h" else null,
            if (m > 0) "$m min" else null,
        ).joinToString(" ")
    }

    /** "GMT+01:00" for a zone, right now. */
    fun offsetLabel(zone: TimeZone, now: Long = System.currentTimeMillis()): String {
        // Includes daylight saving at now; 19_800_000 ms gives 330 minutes, "GMT+05:30". Zero
        // shows as "+".
        val offset = zone.getOffset(now) / 60_000
        val sign = if (offset < 0) "-" else "+"
        return "GMT%s%02d:%02d".format(sign, abs(offset) / 60, abs(offset) % 60)
    }

    /** Named zones, sorted by offset, then by id. */
    fun zones(now: Long = System.currentTimeMillis()): List<TimeZone> =
        TimeZone.getAvailableIDs()
            .filter { '/' in it && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }
            .map(TimeZone::getTimeZone)
            .sortedWith(compareBy({ it.getOffset(now) }, { it.id }))
}

/**
 * Moves every programme of a schedule by a per-source shift, in minutes. A zero shift returns
 * the list itself.
 */
fun List<Programme>.shiftedBy(minutes: Int): List<Programme> =
    if (minutes == 0) this
    else map { it.copy(start = it.start + minutes * 60_000L, end = it.end + minutes * 60_000L) }
