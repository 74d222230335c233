package com.fensavan.tv

import android.content.Context
import org.json.JSONObject

/**
 * Persists the last plan snapshot on-device so it can be loaded from disk on a cold start.
 * A snapshot that no longer parses is treated as absent.
 */
object PlanStore {
    private const val PREFERENCES = "fensavan_plan"
    private const val KEY_PLAN = "plan"

    fun save(context: Context, json: JSONObject?) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // Passing null clears the stored snapshot, so the next load returns null.
                if (json == null) remove(KEY_PLAN) else putString(KEY_PLAN, json.toString())
            }
            .apply()
    }

    fun load(context: Context): AppPlan? {
        val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_PLAN, null) ?: return null
        // Unparseable JSON or a failing AppPlan.fromJson both yield null, the same as no snapshot.
        return runCatching { AppPlan.fromJson(JSONObject(raw)) }.getOrNull()
    }
}
