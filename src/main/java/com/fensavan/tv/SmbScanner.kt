package com.fensavan.tv

import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.protocol.commons.EnumWithValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

object SmbScanner {

    /** How many folder levels below the chosen folder are walked. */
    private const val MAX_DEPTH = 20

    /** Most folders queued in one scan. */
    private const val MAX_FOLDERS = 50_000

    /** Most videos collected in one scan. */
    private const val MAX_VIDEOS = 100_000

    /** Post what is found this often, so a big share shows progress rather than one long pause. */
    private const val BATCH = 200

    /**
     * Walks the chosen folder of [config]'s share breadth first, keeping the video files.
     *
     * Hidden entries are skipped. [onVideos] receives what was found in batches rather than at
     * the end, and [onProgress] is called after each folder. Returns how many videos were found.
     */
    suspend fun scan(
        config: SmbSourceConfig,
        group: String,
        onProgress: (ScanProgress) -> Unit,
        onVideos: (List<Channel>) -> Unit,
    ): Int = coroutineScope {
        val share = try {
            SmbConnections.share(config)
        } catch (e: Exception) {
            // The connection for this config is reset before the error is passed on.
            SmbConnections.reset(config)
            throw e
        }

        val found = ArrayList<FoundVideo>()

        // Starts at 1 because the chosen folder is already queued.
        var folders = 1
        var videos = 0
        var scanned = 0
        val queue = ArrayDeque(listOf(config.folder))

        while (queue.isNotEmpty() && videos < MAX_VIDEOS) {
            // Cancellation is checked once per folder.
            ensureActive()
            val folder = queue.removeFirst()
            val entries = try {
                share.list(folder.joinToString("\\"))
            } catch (e: Exception) {
                if (folder == config.folder) {
                    // The chosen folder itself can't be listed, so the whole scan fails.
                    SmbConnections.reset(config)
                    throw IllegalStateException(
                        "Couldn't open ${config.folder.joinToString("/").ifEmpty { config.share }}" +
                            " on the share.", e,
                    )
                }
                // A subfolder that can't be listed still counts as scanned, and the walk goes on.
                scanned++; continue
            }
            // The chosen folder has depth 0, so folders 20 levels down are listed but their
            // subfolders aren't queued.
            val relative = folder.drop(config.folder.size)
            val videosHere = entries
                .filterNot { it.fileName == "." || it.fileName == ".." || it.fileName.startsWith(".") }
                .filter { !isDirectory(it.fileAttributes) && extensionOf(it.fileName) in VIDEO_EXTENSIONS }

            for (video in videosHere) {
                // Checked per file, so one large folder can't push the count past MAX_VIDEOS.
                if (videos >= MAX_VIDEOS) break
                found += FoundVideo(
                    video.fileName,
                    config.fileUrl(folder + video.fileName),
                    mediaDetails(video.fileName, video.endOfFile, dateLabel(video.lastWriteTime.toEpochMillis())),
                    null,
                )
                videos++
            }

            if (relative.size < MAX_DEPTH) {
                val subfolders = entries
                    .filterNot { it.fileName == "." || it.fileName == ".." || it.fileName.startsWith(".") }
                    .filter { isDirectory(it.fileAttributes) }
                    .sortedBy { it.fileName.lowercase() }
                for (sub in subfolders) {
                    // Folders already queued are still walked once the cap is hit.
                    if (folders >= MAX_FOLDERS) break
                    queue += folder + sub.fileName
                    folders++
                }
            }

            scanned++
            if (found.size >= BATCH) {
                onVideos(found.toItems(group))
                found.clear()
            }
            onProgress(ScanProgress(scanned, folders, videos))
        }

        // Posts the remainder left below BATCH.
        if (found.isNotEmpty()) onVideos(found.toItems(group))
        videos
    }

    /** Whether the file attribute mask marks a directory. */
    private fun isDirectory(attributes: Long): Boolean =
        EnumWithValue.EnumUtils.isSet(attributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY)
}
