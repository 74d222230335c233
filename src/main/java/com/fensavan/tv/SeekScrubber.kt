package com.fensavan.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Accelerating D-pad seeking for the seek bar.
 *
 * A single press moves ten seconds. Presses that follow each other quickly grow the step to
 * thirty seconds, then a minute, then five minutes.
 */
class SeekScrubber {
    /** The pending seek position; null when no seek is in progress. */
    var target: Long? by mutableStateOf(null)
        private set

    private var streak = 0
    private var lastMove = 0L

    fun nudge(forward: Boolean, position: Long, duration: Long) {
        val now = System.currentTimeMillis()
        // Presses within STREAK_MS of the previous one extend the streak; a pause resets it.
        streak = if (now - lastMove < STREAK_MS) streak + 1 else 0
        lastMove = now

        // Streak 0–3 gives 10 s, 4–9 gives 30 s, 10–19 one minute, and 20 or more five minutes.
        // For example, the fifth quick press moves 30 s.
        val stepMs = when {
            streak < 4 -> 10_000L
            streak < 10 -> 30_000L
            streak < 20 -> 60_000L
            else -> 300_000L
        }
        // Steps add to the pending target rather than the playback position, so quick presses
        // accumulate.
        val origin = target ?: position
        // The upper bound is one second before the end, or 0 when the duration is under a second.
        target = (origin + if (forward) stepMs else -stepMs)
            .coerceIn(0L, (duration - 1_000L).coerceAtLeast(0L))
    }

    /** Sets the target to the given fraction of the duration. */
    fun point(fraction: Float, duration: Long) {
        // The streak is left as it is. A fraction of 0.5 with a duration of 120000 gives 60000.
        target = (fraction.coerceIn(0f, 1f) * duration).toLong()
    }

    /** Returns the pending target, clears it and resets the streak. */
    fun take(): Long? {
        val destination = target
        target = null
        streak = 0
        return destination
    }

    /** Drops the pending target and resets the streak. */
    fun cancel() {
        target = null
        streak = 0
    }

    private companion object {
        const val STREAK_MS = 700L
    }
}
