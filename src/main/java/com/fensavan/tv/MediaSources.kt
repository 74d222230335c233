package com.fensavan.tv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Source types that host a Media section. */
val MEDIA_SOURCE_TYPES = setOf("folder", "smb")

fun isMediaSource(type: String) = type in MEDIA_SOURCE_TYPES

/** Section name where folder/SMB videos surface. */
const val MEDIA_SECTION = "Media"

/* Limits for walking folder trees. */
private const val MAX_FOLDERS = 50_000
private const val MAX_VIDEOS = 100_000
private const val MAX_DEPTH = 20
private const val PARALLEL_FOLDERS = 8
private const val BATCH = 200

internal val VIDEO_EXTENSIONS = setOf(
    "mp4", "m4v", "mkv", "webm", "mov", "avi", "ts", "m2ts", "mts",
    "mpg", "mpeg", "wmv", "flv", "3gp", "ogv", "divx", "vob"
)
internal val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

internal fun extensionOf(name: String) = name.substringAfterLast('.', "").lowercase()

/** Clean a media filename into a display title: drops the extension, turns the
 * separators common in scene/P2P releases into spaces. The stored file name
 * always stays untouched — only the shown title is cleaned. */
fun mediaTitle(fileName: String): String {
    // A name without a dot keeps its whole text, and ".hidden" leaves an empty stem that falls
    // back to the name; "My_Movie.mkv" becomes "My Movie".
    var stem = fileName.substringBeforeLast('.').ifBlank { fileName }.replace('_', ' ')
    /* Dotted scene names ("Movie.Name.2024.1080p") -> words. A dot right before
       the extension was already cut above. Space-separated names are left alone. */
    if (' ' !in stem && stem.count { it == '.' } >= 2) stem = stem.replace('.', ' ')
    // Runs of whitespace collapse to one space, and if nothing is left the raw file name is shown.
    return stem.replace(Regex("\\s+"), " ").trim().ifEmpty { fileName }
}

/** "4.2 GB" style size, or "" when unknown. */
fun sizeLabel(bytes: Long): String {
    if (bytes <= 0) return ""
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // Stops at TB, so very large sizes stay in TB; 4_509_715_660 bytes gives 4.2 GB.
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // One decimal below 100 and whole numbers above, so 150 MB stays "150 MB" and 512 bytes stays
    // "512 B". Locale.US keeps the decimal point a dot.
    return if (value >= 100 || unit == 0) "%.0f %s".format(Locale.US, value, units[unit])
    else "%.1f %s".format(Locale.US, value, units[unit])
}

/** "3 May 2024" style date from an epoch-ms timestamp, or "" when unknown. */
internal fun dateLabel(millis: Long): String =
    if (millis > 0) SimpleDateFormat(
        "d MMM yyyy", Locale.getDefault()
    ).format(Date(millis)) else ""

/** One-line watch details: "MP4 · 4.2 GB · 3 May 2024". */
internal fun mediaDetails(fileName: String, sizeBytes: Long, modified: String): String =
    listOf(extensionOf(fileName).uppercase(), sizeLabel(sizeBytes), modified)
        .filter { it.isNotBlank() }
        .joinToString(" · ")

/** Videos as channels of the given group in the Media section, carrying
 * their picture and details. */
internal fun List<FoundVideo>.toItems(group: String): List<Channel> = map { v ->
    Channel(
        title = mediaTitle(v.name),
        streamUrl = v.url,
        category = group,
        logoUrl = v.picture,
        section = MEDIA_SECTION,
        description = v.details
    )
}

private val FOLDER_PICTURES = setOf("poster", "folder", "cover", "thumb", "fanart")

/**
 * Resolve sidecar images for a video. A scraped show often ships several
 * episodes and several per-episode posters; in that case the fallback "poster"
 * or "folder" image is ambiguous, so it is only used for a folder with a single video.
 */
internal fun pictureFor(videoName: String, videoCount: Int, images: Map<String, String>): String? {
    if (images.isEmpty()) return null
    val stem = videoName.substringBeforeLast('.').lowercase()
    val full = videoName.lowercase()
    // Sorted so the same image wins whatever order the map gives.
    val candidates = images.keys.sorted()
    // The full name first, e.g. "ep1.mkv.jpg" for "ep1.mkv".
    candidates.firstOrNull { it.lowercase().startsWith(full) }?.let { return images[it] }
    candidates.firstOrNull {
        val image = it.substringBeforeLast('.').lowercase()
        // A separator must follow the stem, so "ep1" picks "ep1-poster.jpg" but never "ep10.jpg".
        image == stem || (image.startsWith(stem) && image.getOrNull(stem.length) in setOf('-', '_', '.', ' '))
    }?.let { return images[it] }
    if (videoCount == 1) {
        candidates.firstOrNull { it.substringBeforeLast('.').lowercase() in FOLDER_PICTURES }
            ?.let { return images[it] }
    }
    return null
}
