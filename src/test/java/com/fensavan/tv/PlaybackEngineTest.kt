/*
 * Drives StreamRecovery, StreamFormat, MediaQueuePlayer and the saved track choices against a
 * player built by StreamPlayer. Recovery runs its waits on a TestScope, so advancing that
 * scheduler moves it through its delays in virtual time, and each reopen records that time in
 * reopened. Errors are fed in by hand through onPlayerError and states through
 * onPlaybackStateChanged; failed keeps the last message given to the failure callback. JUnit
 * builds a fresh instance, and so a fresh player, for each test, and release frees it afterwards.
 */
package com.fensavan.tv

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackEngineTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val scope = TestScope()
    private val player = StreamPlayer.build(context, live = false)
    private val reopened = ArrayList<Long>()
    private var failed: String? = null

    @After fun release() = player.release()

    /**
     * Only the reopen, failure, format-switch and playing callbacks vary between tests; the
     * remaining one stays empty. By default, reopen records the virtual time at which it ran.
     */
    private fun recovery(reopen: suspend () -> Unit = { reopened += scope.testScheduler.currentTime }, switchFormat: () -> Boolean = { false }, onPlaying: () -> Unit = {}) =
        StreamRecovery(scope, player, { reopen() }, {}, { failed = it }, switchFormat, onPlaying)

    /**
     * Builds an error from a Media3 error code and an optional cause; the tests below feed
     * different codes and causes and expect different handling.
     */
    private fun error(code: Int, cause: Throwable? = null) = PlaybackException("failed", cause, code)

    @Test fun droppedStreamRetriesWithBackoffThenGivesUpWithTheLastReason() {
        // Each reopen records when it ran and then throws, so every attempt fails.
        val recovery = recovery(reopen = { reopened += scope.testScheduler.currentTime; throw IOException("still down") })
        recovery.onPlayerError(error(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        scope.testScheduler.advanceUntilIdle()
        // Five attempts at 1, 3, 7, 13 and 21 seconds of virtual time, gaps of 1, 2, 4, 6 and 8
        // seconds; after the fifth, recovery reports the last failure's message.
        assertEquals(listOf(1_000L, 3_000L, 7_000L, 13_000L, 21_000L), reopened)
        assertEquals("still down", failed)
    }

    @Test fun refusedRequestGetsOneReconnectAndUnrecoverableErrorsNone() {
        val recovery = recovery()
        // A 404 response, carried as the cause of a bad-status error.
        val notFound = HttpDataSource.InvalidResponseCodeException(
            404, "Not Found", null, emptyMap(), DataSpec(Uri.parse("http://127.0.0.1/x")), ByteArray(0),
        )
        recovery.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, notFound))
        scope.testScheduler.advanceUntilIdle()
        recovery.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, notFound))
        scope.testScheduler.advanceUntilIdle()
        // The first 404 gets one reconnect; the second ends in the failure message with the status
        // code.
        assertEquals(1, reopened.size)
        assertEquals("The provider's server cannot serve this channel right now (HTTP 404).", failed)
        // A cleartext refusal gets no reconnect at all.
        recovery.onPlayerError(error(PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED))
        scope.testScheduler.advanceUntilIdle()
        assertEquals(1, reopened.size)
    }

    @Test fun cancelStopsTheBufferingWatcherOfTheStreamLeft() {
        player.setMediaItem(StreamPlayer.mediaItem("http://127.0.0.1:9/a.mp4", live = false))
        player.playWhenReady = true
        player.prepare()
        val recovery = recovery()
        // Reaching buffering starts the watcher for a stream slow to start; cancel must stop it.
        recovery.onPlaybackStateChanged(Player.STATE_BUFFERING)
        recovery.cancel()
        // Past the slow-start wait, with the player still buffering.
        repeat(16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            scope.testScheduler.advanceTimeBy(500)
            scope.testScheduler.runCurrent()
        }
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        assertTrue(reopened.isEmpty())
    }

    @Test fun fallingBehindTheLiveWindowJumpsToTheLiveEdgeWithoutReconnecting() {
        player.setMediaItem(StreamPlayer.mediaItem("http://127.0.0.1:9/live.m3u8", live = true))
        player.seekTo(5_000)
        // Recovery answers by going to the live edge, position 0 here, without calling reopen.
        recovery().onPlayerError(error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        scope.testScheduler.advanceUntilIdle()
        assertEquals(0L, player.currentPosition)
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        assertTrue(reopened.isEmpty())
    }

    @Test fun parseErrorSwitchesTsToHlsOnceAndTheWorkingFormatIsRemembered() {
        val base = "http://127.0.0.1:8080/user/pass/42"
        val hls = "http://127.0.0.1:8080/live/user/pass/42.m3u8"
        val format = StreamFormat()
        // For a base not yet switched, the first URL is the base itself.
        val urls = arrayListOf(format.url(base))
        // Reopen appends the URL the format gives now, the switch asks the format to try HLS, and
        // playing tells the format which URL worked for this base.
        val recovery = recovery({ urls += format.url(base) }, { format.trySwitch(base) }, { format.playing(base) })
        recovery.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))
        // runCurrent runs only work that is due now, so the switched reopen happens without a
        // backoff delay.
        scope.testScheduler.runCurrent()
        assertEquals(listOf(base, hls), urls)
        // No second switch: the next parse error is an ordinary reconnect in the same format.
        recovery.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))
        scope.testScheduler.advanceUntilIdle()
        assertEquals(listOf(base, hls, hls), urls)
        // Reaching ready calls the playing callback; a new StreamFormat then gives the HLS URL, so
        // the choice outlives the instance.
        recovery.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(hls, StreamFormat().url(base))
    }

    @Test fun queuePlayerMovesToNeighbourVideosAndRestartsAfterThreeSeconds() {
        val moves = ArrayList<String>()
        var hasNext = true
        // The next provider returns a move only while hasNext is true; returning null makes next
        // unavailable.
        val queue = MediaQueuePlayer(player, { if (hasNext) { { moves += "next" } } else null }, { { moves += "previous" } })
        assertTrue(queue.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        queue.seekToNext()
        queue.seekToPrevious()
        assertEquals(listOf("next", "previous"), moves)
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:9/a.mp4"))
        // Ten seconds in, previous restarts the current item at zero instead of moving, so moves
        // stays at two.
        player.seekTo(10_000)
        queue.seekToPrevious()
        assertEquals(0L, player.currentPosition)
        assertEquals(2, moves.size)
        hasNext = false
        assertFalse(queue.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
    }

    @Test fun chosenTracksAreSavedAndAppliedToTheNextPlayer() {
        // Audio "fr" and no subtitles are saved before the player is built.
        TrackPreferences.saveAudio(context, "fr")
        TrackPreferences.saveText(context, null)
        StreamPlayer.build(context, live = true).run {
            assertEquals(listOf("fr"), trackSelectionParameters.preferredAudioLanguages)
            assertTrue(C.TRACK_TYPE_TEXT in trackSelectionParameters.disabledTrackTypes)
            release()
        }
        // A subtitle track without a language replaces "off"; an unknown audio language keeps "fr".
        TrackPreferences.saveText(context, C.LANGUAGE_UNDETERMINED)
        TrackPreferences.saveAudio(context, C.LANGUAGE_UNDETERMINED)
        StreamPlayer.build(context, live = true).run {
            assertEquals(listOf("fr"), trackSelectionParameters.preferredAudioLanguages)
            assertFalse(C.TRACK_TYPE_TEXT in trackSelectionParameters.disabledTrackTypes)
            release()
        }
    }
}
