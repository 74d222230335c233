/*
 * Holds a guide source's type, listed URLs and time shifts; XMLTV URLs, and the signature joined
 * from them, exist only for type "m3u".
 */
package com.fensavan.tv

data class GuideSettings(
    val type: String,
    val listedUrls: List<String>,
    val shiftMinutes: Int = 0,
    val channelShifts: Map<String, Int> = emptyMap(),
) {
    val xmltvUrls: List<String>
        get() = if (type == "m3u") listedUrls else emptyList()

    val signature: String
        get() = xmltvUrls.joinToString(",")

    fun shiftFor(guideKey: String): Int = channelShifts[guideKey] ?: shiftMinutes

    companion object {
        /**
         * Splits on commas and whitespace and keeps only entries starting with http or https,
         * ignoring case.
         */
        fun urls(value: String?) = (value ?: "").split(Regex("[,\\s]+")).filter {
            it.startsWith("http://", true) || it.startsWith("https://", true)
        }
    }
}
