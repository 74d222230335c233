/*
 * Scans media sources and reads SMB files through the real scanner and data source: web folders
 * come from a local file server over a prepared or temporary folder, SMB shares from a samba
 * server the class starts once before all tests and stops after them. scan is the shared path: it
 * runs MediaScanner.scan, collects each item from its callback, checks the returned count against
 * them and sorts by title. SMB configs come from smb(), whose port is only known after startSamba
 * has run. An open share is reused across tests, so a test that needs a fresh login resets it
 * first.
 */
package com.fensavan.tv

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import com.fensavan.stubs.FileServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Web folders through the stand-in file server, SMB shares through the samba stand-in (stubs/smb). */
@RunWith(RobolectricTestRunner::class)
class MediaSourcesTest {
    companion object {
        private var port = 0

        @BeforeClass @JvmStatic fun startSamba() {
            // Merges stderr into stdout so one read gets all of the script's output, which also
            // becomes the failure message if the script exits non-zero.
            val start = ProcessBuilder("bash", "stubs/smb/start.sh").redirectErrorStream(true).start()
            val out = start.inputStream.bufferedReader().readText().trim()
            check(start.waitFor() == 0) { out }
            // The last line the script prints is taken as the port the share listens on.
            port = out.lines().last().toInt()
        }

        @AfterClass @JvmStatic fun stopSamba() {
            // Stops the server by the pid it wrote; if the pid file was never written, nothing is
            // killed.
            File("/tmp/fensavan-smb/run/smbd.pid").takeIf { it.exists() }
                ?.let { ProcessBuilder("kill", it.readText().trim()).start().waitFor() }
        }
    }

    /**
     * The default password is the one the share accepts; the wrong-password test passes another.
     */
    private fun smb(password: String = "fensavan-pass") = JSONObject()
        .put("url", "smb://127.0.0.1:$port/share").put("username", "fensavan").put("password", password)

    private fun scan(type: String, config: JSONObject, group: String): List<Channel> = runBlocking {
        val items = ArrayList<Channel>()
        val found = MediaScanner.scan(type, config, group, {}) { items += it }
        // The count scan returns must match the number of items it emitted.
        assertEquals(found, items.size)
        // Sorted so assertions do not depend on the order files are listed in.
        items.sortedBy { it.title }
    }

    @Test fun webFolderScansIntoMediaItemsWithPostersAndDetails() {
        FileServer(File("stubs/data/web")).use { server ->
            val items = scan("folder", JSONObject().put("url", "${server.url}/media/"), "Web")
            // String ordering puts upper case before lower case, so "Night Walk 2019" sorts before
            // "ep1"; the title comes from the file name Night.Walk.2019.mp4.
            assertEquals(listOf("Night Walk 2019", "ep1"), items.map { it.title })
            val (movie, episode) = items
            assertEquals("${server.url}/media/Night.Walk.2019.mp4", movie.streamUrl)
            assertEquals("${server.url}/media/Night.Walk.2019.jpg", movie.logoUrl)
            // The only video in a folder takes the folder's poster.
            assertEquals("${server.url}/media/Shows/poster.jpg", episode.logoUrl)
            assertTrue(movie.description!!, movie.description!!.matches(Regex("MP4 · \\d+ \\w+ \\d{4}")))
            assertTrue(items.all { it.section == MEDIA_SECTION && it.category == "Web" })
        }
    }

    @Test fun webFolderRowsTakeTheListedSizeAndDateNotTheNames() {
        val folder = java.nio.file.Files.createTempDirectory("web").toFile()
        // 1500 bytes shown as "1.5 KB" means the size is divided by 1000; dividing by 1024 would
        // give about 1.46.
        File(folder, "Trip 4K 2020-01-05.mp4").writeBytes(ByteArray(1500))
        FileServer(folder).use { server ->
            val item = scan("folder", JSONObject().put("url", "${server.url}/"), "Web").single()
            assertTrue(item.description!!, item.description!!.startsWith("MP4 · 1.5 KB · "))
            // The name holds 2020-01-05, yet the description must not contain 2020: the date shown
            // comes from the listing.
            assertFalse(item.description!!, item.description!!.contains("2020"))
        }
    }

    @Test fun smbShareScansVideosOnlySkippingHiddenOnes() {
        val items = scan("smb", smb(), "Share")
        // Exactly these two titles come back, so no other file on the share becomes an item.
        assertEquals(listOf("Blue Lake", "Night Walk 2019 1080p"), items.map { it.title })
        // The stream URL keeps the share path and the file name as stored (Blue_Lake.mkv), while
        // the title reads "Blue Lake".
        assertEquals("smb://127.0.0.1:$port/share/Movies/Blue_Lake.mkv", items[0].streamUrl)
        assertTrue(items[1].description!!, items[1].description!!.startsWith("MP4 · 30 B · "))
        // SMB items get no poster.
        assertTrue(items.all { it.section == MEDIA_SECTION && it.logoUrl == null })
    }

    @Test fun smbFileReadsThroughDataSourceFromAnOffset() {
        val access = MediaScanner.access("smb", smb())!!
        val source = SmbDataSource.Factory(access.smb!!).createDataSource()
        val uri = Uri.parse("smb://127.0.0.1:$port/share/Night.Walk.2019.1080p.mp4")
        // The file is 30 bytes, as its scanned size shows, so opening at position 7 reports 23
        // bytes left.
        assertEquals(23L, source.open(DataSpec.Builder().setUri(uri).setPosition(7).build()))
        val buffer = ByteArray(64)
        var read = 0
        // Keeps reading into the rest of the buffer until read returns a negative value at end of
        // input; the 23 characters expected are the file from position 7 on.
        while (true) { val n = source.read(buffer, read, buffer.size - read); if (n < 0) break; read += n }
        source.close()
        assertEquals("video bytes 0123456789\n", String(buffer, 0, read))
    }

    @Test fun smbItemPlaysThroughThePlayerUntilItsContentIsRejected() {
        val item = scan("smb", smb(), "Share").first { it.title == "Blue Lake" }
        val access = MediaScanner.access("smb", smb())!!
        // Uses the app's own non-live player, fed by a media source that reads over SMB instead of
        // HTTP.
        val player = StreamPlayer.build(ApplicationProvider.getApplicationContext(), live = false)
        player.setMediaSource(StreamPlayer.mediaSourceFactory(SmbDataSource.Factory(access.smb!!))
            .createMediaSource(StreamPlayer.mediaItem(item.streamUrl!!, live = false)))
        player.prepare()
        // Waits up to 200 rounds of 25 ms of looper time plus real sleep, doing nothing more once
        // the player reports an error.
        repeat(200) { if (player.playerError == null) { ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS); Thread.sleep(25) } }
        // The sample is not a real video: reaching the parser shows the bytes came over SMB.
        assertEquals("ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED", player.playerError?.errorCodeName)
        player.release()
    }

    @Test fun wrongPasswordFailsTheScanWithAReadableReason() {
        // An open share is reused whatever the password, so the cached one is dropped first.
        SmbConnections.reset(SmbSourceConfig.from(smb()))
        // runCatching turns the failed scan into a value so its message can be compared.
        val error = runCatching { scan("smb", smb("wrong"), "Share") }.exceptionOrNull()
        assertEquals("The share refused this username or password.", error?.message)
    }

    @Test fun browserSignsInOpensATypedShareAndPicksAFolder() {
        var pick: SmbPick? = null
        // Unconfined runs the state's coroutines on the calling thread until they first suspend;
        // the callback keeps the folder finally picked.
        val state = SmbBrowserState(CoroutineScope(Dispatchers.Unconfined)) { pick = it }
        // Polls busy every 50 ms for up to 10 seconds.
        fun settle() { repeat(200) { if (!state.busy) return; Thread.sleep(50) } }
        state.openServer(SmbServer("127.0.0.1", "nas", port, setOf("nas")))
        settle()
        assertTrue(state.step is SmbBrowserState.Step.SignIn)
        state.username = "fensavan"; state.password = "fensavan-pass"; state.signIn()
        settle()
        // The share list can't be read here, so the share is typed.
        assertEquals(emptyList<String>(), (state.step as SmbBrowserState.Step.Shares).shares)
        // The padded name with a trailing slash still opens the share, as the folder list read
        // next shows.
        state.openShare(" share/ ")
        settle()
        assertEquals(listOf("Movies"), (state.step as SmbBrowserState.Step.Folders).folders)
        state.openSubfolder("Movies"); settle(); state.useFolder()
        // The pick carries the folder's full URL with the port, the login that was entered, the
        // server's name and the folder name.
        assertEquals(SmbPick("smb://127.0.0.1:$port/share/Movies", SmbLogin("fensavan", "fensavan-pass", ""), "nas", "Movies"), pick)
    }
}
