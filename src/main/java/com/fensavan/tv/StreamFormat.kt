package com.fensavan.tv

/**
 * Chooses between a channel URL and its HLS form, allowing one switch per
 * attempt and remembering the format once playback starts.
 */
class StreamFormat {
    private var useHls: Boolean? = null
    private var switched = false
    private var unconfirmed = false

    fun url(base: String): String {
        // Anything without an HLS form is always returned unchanged.
        val hls = StreamFormats.hls(base) ?: return base
        // The stored per-channel preference applies until this instance switches; after that
        // useHls decides.
        return when (useHls ?: StreamFormats.prefersHls(base)) {
            true -> hls
            else -> base
        }
    }

    fun reset() {
        useHls = null
        switched = false
        unconfirmed = false
    }

    /**
     * Switches to the other format when an HLS form exists and no switch has
     * been made yet.
     *
     * @return true when the format was switched; false otherwise.
     */
    fun trySwitch(base: String): Boolean {
        if (switched || StreamFormats.hls(base) == null) return false
        switched = true
        unconfirmed = true
        // Flips whatever url() would have returned, so a switch goes either way.
        useHls = !(useHls ?: StreamFormats.prefersHls(base))
        return true
    }

    /**
     * Playback started. After a switch, remembers the chosen format for this
     * channel.
     */
    fun playing(base: String) {
        // Only the first start after a switch is stored; playing without a switch never writes
        // preferences.
        if (!unconfirmed) return
        unconfirmed = false
        useHls?.let { StreamFormats.setPrefersHls(base, it) }
    }
}
