package com.fensavan.tv

/**
 * The join key between the EPG and the channel list.
 *
 * The channel's `tvg-id` is used when present and non-blank; otherwise the channel name,
 * normalised by stripping quality tags and everything but letters and digits, and matched exactly.
 */
object EpgKeys {

    /** Tokens that describe the same channel without naming it. Removed before matching. */
    private val qualityTokens = setOf(
        "hd", "fhd", "uhd", "sd", "4k", "8k",
        "hevc", "h265", "h264", "1080p", "720p",
    )

    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /**
     * A channel name with quality tags removed and everything but letters and digits dropped.
     *
     * Unicode-aware, so names in non-Latin scripts keep their letters.
     */
    fun normalizeName(name: String): String {
        // For example, "BBC One HD" becomes "bbcone" and "4K-Sport 1" becomes "sport1". Quality
        // tags only drop out when they stand as separate words.
        return name.lowercase()
            .split(separators)
            .filter { it.isNotEmpty() && it !in qualityTokens }
            .joinToString("")
    }

    /** The storage identity of a channel: `tvg-id` when present, otherwise a normalised name. */
    fun channelKey(channel: Channel): String =
        channel.tvgId?.trim()?.takeIf { it.isNotEmpty() } ?: ("name:" + normalizeName(channel.title))
}
