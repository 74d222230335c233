package com.fensavan.tv

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

data class AppPlan(
    val tier: String,
    val trialEndsAt: String?,
    val daysLeft: Int?,
    val playableSections: Set<String>,
    val freeSections: Set<String>?,
    val maxDevices: Int,
    val maxPlaylists: Int,
    val upgrade: UpgradeContact,
) {
    /** Plan in effect at [now]: a trial whose trialEndsAt has passed is treated
     *  as free, playing the free sections when they are known. */
    fun effective(now: Long = System.currentTimeMillis()): AppPlan {
        // A missing or unparseable trialEndsAt leaves the plan unchanged, so such a trial never
        // lapses here.
        val endsAt = trialEndsAt?.let(::parseIso) ?: return this
        if (tier == "trial" && now >= endsAt) {
            return copy(
                tier = "free",
                daysLeft = 0,
                playableSections = if (freeSections != null) freeSections else playableSections,
            )
        }
        return this
    }

    fun canPlay(section: String): Boolean = sectionKey(section) in playableSections

    companion object {
        fun fromJson(json: JSONObject): AppPlan {
            val upgrade = json.optJSONObject("upgrade") ?: JSONObject()
            val terms = json.optJSONObject("terms")
            // Absent fields fall back to an unrestricted tier, every section playable, and one
            // device and one playlist.
            return AppPlan(
                tier = json.optString("tier", "unrestricted"),
                trialEndsAt = json.optString("trialEndsAt").ifBlank { null }.takeIf { it != "null" },
                daysLeft = if (json.isNull("daysLeft")) null else json.optInt("daysLeft"),
                playableSections = json.optJSONArray("playableSections")?.strings()
                    ?: ALL_SECTION_KEYS,
                freeSections = terms?.optJSONArray("freeSections")?.strings(),
                maxDevices = json.optInt("maxDevices", 1),
                maxPlaylists = json.optInt("maxPlaylists", 1),
                upgrade = UpgradeContact(
                    email = upgrade.optString("email"),
                    phone = upgrade.optString("phone"),
                    whatsapp = upgrade.optString("whatsapp"),
                    message = upgrade.optString("message"),
                ),
            )
        }

        private fun JSONArray.strings() = (0 until length()).map(::optString).toSet()

        private fun parseIso(value: String): Long? = runCatching {
            // Only the first 19 characters are read, so fractional seconds and any zone suffix are
            // dropped and the time is always taken as UTC; a non-UTC offset shifts the expiry by
            // that offset.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(value.take(19))!!.time
        }.getOrNull()
    }
}
