/*
 * Renders PlayerScreen, MovieDetailsScreen and SeriesScreen in a ComponentActivity under
 * Robolectric with native graphics and checks what the user sees as playback runs. Media is served
 * over HTTP from a temporary folder holding silent WAV files written per test, and Xtream data
 * comes from a local XtreamServer; both servers are closed after each test. Playback needs both
 * the player's clock and the composition's clock to move, so every wait goes through waitFor,
 * which advances both until a text shows. catalog builds a CatalogController that knows only the
 * given playlist, and series can rebuild the series screen so it reads saved state again.
 */
package com.fensavan.tv

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.fensavan.stubs.FileServer
import com.fensavan.stubs.XtreamServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerScreensTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest holds only the app's own activity; the host the compose rule starts is made known here.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule starts its activity, because the rule chain wraps the
        // compose rule inside this watcher.
        override fun starting(description: Description) {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private val media = kotlin.io.path.createTempDirectory().toFile()
    /**
     * The server and the temporary folder are made per test instance; wav writes files into the
     * folder this server serves.
     */
    private val files = FileServer(media)

    private val xtream = XtreamServer()
    /**
     * The source id "x1" is what items and sourceConfig use to find this source later.
     */
    private val xtreamSource = RemotePlaylist("x1", "Xtream", "xtream",
        JSONObject().put("serverUrl", xtream.url).put("username", "user").put("password", "pass"))

    @After fun close() {
        files.close()
        xtream.close()
    }

    private fun catalog(playlist: RemotePlaylist) = CatalogController(context, CoroutineScope(Dispatchers.IO)).apply {
        // Drops any catalog state, registers only this playlist, then loads the saved local state,
        // in that order.
        clear()
        database.syncSources(listOf(playlist))
        loadLocalState()
    }

    /** A silent 8 kHz WAV of [seconds], which ExoPlayer prepares without a decoder. */
    private fun wav(name: String, seconds: Int): String {
        // One byte per sample at 8000 samples a second, so 60 seconds gives 480000 data bytes and
        // a RIFF size of 480036.
        val size = 8000 * seconds
        // The fmt chunk is 16 bytes: PCM (1), one channel, 8000 Hz, 8000 bytes a second, 1 byte
        // per frame and 8 bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size)
        // In 8-bit WAV a sample of 128 is silence, and -128 as a signed byte has that bit pattern.
        File(media, name).writeBytes(header.array() + ByteArray(size) { -128 })
        // The returned URL points at the file through the local server.
        return "${files.url}/$name"
    }

    /** Runs both clocks: the player's (the shadowed system clock) and the composition's. */
    private fun waitFor(text: String, timeoutMs: Long = 30_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            // On timeout, the failure message lists the semantics of every node with text, showing
            // what was on screen instead.
            check(System.currentTimeMillis() < end) {
                "\"$text\" never showed: " + compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().map { it.config }
            }
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test fun closingSavesThePositionTheTitleResumedAtAndTheDetailsOfferIt() {
        val open = mutableStateOf(true)
        // The movie lasts 60 seconds; the player is told to start at 45.
        val movie = Channel("Sample movie", wav("movie.wav", 60), section = "Movies", sourceId = "files")
        val vod = VodDetailsController(CoroutineScope(Dispatchers.Main), catalog(xtreamSource))
        // As the app body does: the player shows over the details, which come back when it closes.
        compose.setContent {
            // The start position 45_000 goes to PlayerScreen, and its closing lambda switches back
            // to the details.
            if (open.value) PlayerScreen(movie, true, false, null to null, emptyList(), 0L, 45_000L, null, null, null) { open.value = false }
            else MovieDetailsScreen(movie, vod, true, false, { false }, {}, { emptyList() }, {}, {}, {})
        }
        // "1:00" is the duration and "0:45" the position, so the player has loaded and reached the
        // start point.
        waitFor("1:00")
        waitFor("0:45")
        // Back closes the player, which should save the position it stood at.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Resume 0:45")
        assertEquals(45_000L, ResumeStore.load(context, movie))
    }

    @Test fun nextAndPreviousMoveThroughMediaItems() {
        val items = listOf("one", "two", "three").map { Channel("Clip $it", wav("$it.wav", 5), section = "Media", sourceId = "files") }
        // Starts on the middle clip so both next and previous exist.
        val index = mutableIntStateOf(1)
        compose.setContent {
            val at = index.intValue
            // Each neighbour lambda exists only when there is an item on that side, so the first
            // and last clips each offer one direction.
            PlayerScreen(
                items[at], false, false, null to null, emptyList(), 0L, 0L, MediaAccess(),
                items.getOrNull(at + 1)?.let { { index.intValue = at + 1 } },
                items.getOrNull(at - 1)?.let { { index.intValue = at - 1 } },
            ) {}
        }
        waitFor("Clip two")
        // Searches the view tree depth first for the PlayerView that the screen embeds.
        fun View.find(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
        val view = compose.activity.window.decorView.find()!!
        // Clicking the view's next button changes the index, which recomposes with the next clip.
        compose.runOnUiThread { view.findViewById<View>(androidx.media3.ui.R.id.exo_next)!!.performClick() }
        waitFor("Clip three")
        // Shortly after the clip starts, the player's previous command moves to the neighbour as
        // well.
        compose.runOnUiThread { view.player!!.seekToPrevious() }
        waitFor("Clip two")
        compose.runOnUiThread { view.findViewById<View>(androidx.media3.ui.R.id.exo_prev)!!.performClick() }
        waitFor("Clip one")
    }

    @Test fun aFailedStreamShowsTheRecoveryMessages() {
        // The stand-in refuses a wrong password with 403: one reconnect, then the reason.
        val refused = Channel("Refused", "${xtream.url}/movie/user/wrong/501.mkv", section = "Movies")
        compose.setContent { PlayerScreen(refused, true, false, null to null, emptyList(), 0L, 0L, null, null, null) {} }
        waitFor("Reconnecting\u2026 (1 of 5)")
        waitFor("cannot serve this channel right now (HTTP 403)")
    }

    @Test fun aMovieShowsItsXtreamDetailsAndSimilarTitlesAndPlaysFromTheSavedPosition() {
        val catalog = catalog(xtreamSource)
        // Reads the source's Xtream settings back from the catalog.
        val config = XtreamConfig.from(catalog.sourceConfig("x1")!!)
        val movie = XtreamClient.movies(config, XtreamCategory("10", "Drama")).first().copy(sourceId = "x1")
        // 6,300,000 ms is 105 minutes, shown as "01:45:00" below, with the saved position at 45
        // seconds.
        ResumeStore.save(context, movie, 45_000, 6_300_000)
        catalog.reload("Movies", emptySet(), ALL_GROUPS, "", CatalogUserState())
        // Busy-waits until the catalog has loaded its items, which similar titles are drawn from.
        while (catalog.loadingItems) Thread.sleep(20)
        val vod = VodDetailsController(CoroutineScope(Dispatchers.Main), catalog)
        val playAt = mutableStateOf<Long?>(null)
        compose.setContent {
            val at = playAt.value
            // The details' play callback passes a start position, which swaps in the player.
            if (at == null) MovieDetailsScreen(movie, vod, true, false, { false }, {}, catalog::similar, {}, { playAt.value = it }, {})
            else PlayerScreen(movie, true, false, null to null, emptyList(), 0L, at, null, null, null) {}
        }
        waitFor("A long drive home.")
        waitFor("01:45:00")
        waitFor("Quiet Harbour")
        // Clicking resume starts the player at 45 seconds.
        compose.onNodeWithText("Resume 0:45", substring = true).performClick()
        // The player starts at the saved position, fetches the address XtreamClient computed, and
        // shows what became of it (the stand-in's sample is no container the player knows).
        waitFor("0:45")
        waitFor("Playback failed (ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)")
        // The server records requested paths; the movie's address carries the source's username
        // and password.
        assertTrue(xtream.requests.any { it.startsWith("/movie/user/pass/501.mkv") })
    }

    private fun series(series: Channel, config: XtreamConfig?, catalog: CatalogController, onPlay: (Channel) -> Unit): MutableIntState {
        // Bumping this counter changes the key, so the series screen is discarded and built
        // afresh.
        val generation = mutableIntStateOf(0)
        val vod = VodDetailsController(CoroutineScope(Dispatchers.Main), catalog)
        compose.setContent {
            // Episodes of M3U series come from the catalog through the last lambda.
            key(generation.intValue) { SeriesScreen(series, config, vod, false, {}, onPlay) { catalog.m3uEpisodes(it) } }
        }
        return generation
    }

    @Test fun anXtreamSeriesShowsItsSeasonsAndAnEpisodePlaysAndResumes() {
        val catalog = catalog(xtreamSource)
        val config = XtreamConfig.from(catalog.sourceConfig("x1")!!)
        var played: Channel? = null
        // Series id "701" is passed to the screen as the Xtream series id.
        val generation = series(Channel("Night Desk", section = "Series", sourceId = "x1", xtreamSeriesId = "701"), config, catalog) { played = it }
        waitFor("Season One")
        waitFor("Reporters at night.")
        compose.onNodeWithText("Pilot").performClick()
        // Choosing an episode hands over a URL made from the server address, username, password
        // and the episode id.
        assertEquals("${xtream.url}/series/user/pass/9001.mp4", played!!.streamUrl)
        ResumeStore.save(context, played!!, 60_000, 1_200_000)
        // Rebuilding the screen makes it read the saved position and offer to resume at 1:00
        // (60,000 ms).
        generation.intValue++
        waitFor("Resume 1:00")
    }

    @Test fun anM3uSeriesShowsItsSeasonsFromThePlaylistAndAnEpisodePlays() {
        // The prepared playlist is copied into the served folder so it loads over HTTP.
        File(media, "playlist.m3u").writeText(File("stubs/data/m3u/playlist.m3u").readText())
        val playlist = RemotePlaylist("m1", "Playlist", "m3u", JSONObject().put("url", "${files.url}/playlist.m3u"))
        val catalog = catalog(playlist)
        // Loads the playlist's entries so the catalog has episodes to group into seasons.
        runBlocking { catalog.loadSource(playlist) }
        var played: Channel? = null
        // With no Xtream config, seasons come from the playlist; the series is named by its "m3u:"
        // id.
        series(Channel("Night Desk", section = "Series", sourceId = "m1", xtreamSeriesId = "m3u:Night Desk"), null, catalog) { played = it }
        waitFor("Season 1")
        compose.onNodeWithText("Episode 1 - Pilot").performClick()
        // The episode URL is the one written in the playlist file, not one built from the server.
        assertEquals("http://127.0.0.1/files/night-desk-s01e01.mp4", played!!.streamUrl)
    }
}
