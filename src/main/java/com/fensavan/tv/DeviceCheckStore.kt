package com.fensavan.tv

import android.content.Context
import android.content.SharedPreferences

/**
 * The devices check, on the device.
 *
 * A refusal is stored and becomes a block, with the message shown as is. A successful check clears
 * any stored refusal. Without a confirmation the device is let in for a week, measured from the
 * last check that confirmed it.
 */
object DeviceCheckStore {

    /** How long to trust the last confirmation when the check cannot be completed. */
    const val OFFLINE_GRACE_MILLIS: Long = 7L * 24 * 60 * 60 * 1000

    fun confirmed(context: Context) {
        prefs(context).edit()
            .putLong(KEY_CONFIRMED_AT, System.currentTimeMillis())
            .remove(KEY_CODE)
            .remove(KEY_MESSAGE)
            .apply()
    }

    /** The server refused this device. [message] is rendered to the user verbatim. */
    fun refused(context: Context, code: String, message: String) {
        prefs(context).edit()
            .putString(KEY_CODE, code)
            .putString(KEY_MESSAGE, message)
            .apply()
    }

    /** The block to show now, or null to let the device in. */
    fun block(context: Context): Block? {
        val p = prefs(context)

        // A stored refusal always wins over the grace period, and only confirmed() or clear()
        // remove it. A missing message becomes an empty string.
        p.getString(KEY_CODE, null)?.let { code ->
            return Block(code = code, message = p.getString(KEY_MESSAGE, null).orEmpty())
        }

        val confirmedAt = p.getLong(KEY_CONFIRMED_AT, 0L)
        // Zero means no confirmation time was ever stored.
        if (confirmedAt == 0L) {
            // Never checked: the grace period starts now.
            p.edit().putLong(KEY_CONFIRMED_AT, System.currentTimeMillis()).apply()
            return null
        }

        // The comparison is strict, so exactly 7 days (604,800,000 ms) after the last confirmation
        // the device is still let in.
        if (System.currentTimeMillis() - confirmedAt > OFFLINE_GRACE_MILLIS) {
            return Block(
                code = "OFFLINE",
                message = "Fensavan could not confirm this device with your account for more than 7 days. Connect to the internet and try again.",
            )
        }
        return null
    }

    fun clear(context: Context) {
        // This removes the refusal and the confirmation time together, so the next block() starts
        // a new grace period.
        prefs(context).edit().clear().apply()
    }

    data class Block(val code: String, val message: String)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private const val PREFERENCES = "fensavan_device_check"
    private const val KEY_CONFIRMED_AT = "confirmed_at"
    private const val KEY_CODE = "block_code"
    private const val KEY_MESSAGE = "block_message"
}
