/*
 * Streams a file from an SMB share to Media3 playback, reading it in blocks of up to one megabyte.
 * open turns the URI path into a share path and opens the file, resetting the shared connection
 * and retrying once if the first attempt fails. It then sets the readable range from the DataSpec
 * and the file size. read serves bytes from the cached block and refills it at the current
 * position whenever that position falls outside it.
 */
package com.fensavan.tv

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File
import java.util.EnumSet

class SmbDataSource(
    private val config: SmbSourceConfig,
) : BaseDataSource(true) {
    /**
     * Reused across reads; blockStart and blockLength record which file bytes it currently holds.
     */
    private val block = ByteArray(BLOCK_SIZE)

    private var uri: Uri? = null
    private var file: File? = null
    private var position = 0L
    private var remaining = 0L
    private var blockStart = 0L
    private var blockLength = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val segments = dataSpec.uri.pathSegments
        if (segments.size < 2) throw DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        // The first path segment is skipped; the rest forms the SMB path.
        val path = segments.drop(1).joinToString("\\")

        file = try {
            openFile(path)
        } catch (_: Exception) {
            // After the reset, a second failure is reported as a network connection failure.
            SmbConnections.reset(config)
            try {
                openFile(path)
            } catch (error: Exception) {
                throw DataSourceException(error, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            }
        }

        val size = file!!.fileInformation.standardInformation.endOfFile
        // A position equal to the size is allowed, so remaining becomes 0 and the first read
        // returns end of input.
        if (dataSpec.position > size) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        position = dataSpec.position
        // For a size of 10,000 and a position of 4,000, an unset length gives 6,000, and a length
        // of 8,000 is capped to 6,000.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) size - position else minOf(dataSpec.length, size - position)
        // A zero length makes the first read refill the block.
        blockLength = 0
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    private fun openFile(path: String): File =
        SmbConnections.share(config).openFile(
            path,
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null,
        )

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT

        // Refill the block buffer when the current position lies outside it.
        if (position < blockStart || position >= blockStart + blockLength) {
            // With 300,000 bytes remaining, only 300,000 are fetched, not a full block.
            val readLength = minOf(BLOCK_SIZE.toLong(), remaining).toInt()
            val read = try {
                checkNotNull(file).read(block, position, 0, readLength)
            } catch (error: Exception) {
                throw DataSourceException(error, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            }
            if (read <= 0) return C.RESULT_END_OF_INPUT
            blockStart = position
            blockLength = read
        }

        // The copy is capped by the request, the bytes left in the block and the bytes remaining.
        // A block starting at 0 holding 1,048,576 bytes, read at position 1,048,000 for 4,096,
        // copies 576.
        val copyLength = minOf(
            length.toLong(),
            minOf(blockStart + blockLength - position, remaining),
        ).toInt()
        System.arraycopy(block, (position - blockStart).toInt(), buffer, offset, copyLength)
        position += copyLength
        remaining -= copyLength
        bytesTransferred(copyLength)
        return copyLength
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        try {
            // Errors on close are ignored, and the state below is still cleared.
            file?.close()
        } catch (_: Exception) {
        } finally {
            file = null
            uri = null
            // This pairs transferEnded with the transferStarted call made only when open succeeds.
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    class Factory(private val config: SmbSourceConfig) : DataSource.Factory {
        override fun createDataSource(): DataSource = SmbDataSource(config)
    }

    private companion object {
        const val BLOCK_SIZE = 1024 * 1024
    }
}
