/*
 * Holds an update's release metadata and converts it to and from JSON, resolving the download path
 * against an API base while parsing. toJson writes the keys fromJson reads, so a stored update
 * reads back.
 */
package com.fensavan.tv

import java.net.URL
import org.json.JSONObject

/** Release metadata of an app update. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val sha256: String,
    val sizeBytes: Long,
    val downloadUrl: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("notes", notes)
        .put("sha256", sha256)
        .put("sizeBytes", sizeBytes)
        .put("downloadUrl", downloadUrl)

    companion object {
        /** downloadUrl may be a relative path; it is resolved against [apiBase]
         *  when one is given. */
        fun fromJson(json: JSONObject, apiBase: String? = null): AppUpdate {
            // getString, getInt and getLong throw JSONException when a key is missing; only notes
            // is optional and defaults to empty.
            val rawUrl = json.getString("downloadUrl")
            // An absolute rawUrl ignores the base; a path starting with "/" replaces the base
            // path, and a bare name replaces its last segment.
            val resolved = apiBase?.let { URL(URL(it), rawUrl).toString() } ?: rawUrl
            return AppUpdate(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                notes = json.optString("notes"),
                sha256 = json.getString("sha256"),
                sizeBytes = json.getLong("sizeBytes"),
                downloadUrl = resolved,
            )
        }
    }
}
