package com.fensavan.tv

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory

/** Distance behind the live edge at which live playback starts. */
internal const val LIVE_OFFSET_MS = 12_000L
/** The reason phrase that marks a proxy's 407 passed on as a 403. */
internal const val PROVIDER_407 = "407"

/** Routes the player's HTTP fetches over the shared [StreamConnections.client] with the given
 *  headers. The caller's User-Agent (matched case-insensitively) is used if present; otherwise
 *  the device's own, and failing that a generic Android one. */
internal fun streamDataSource(headers: Map<String, String>): OkHttpDataSource.Factory {
    // If several headers differ only in case, the first one found supplies the User-Agent.
    val userAgent = headers.entries
        .firstOrNull { (key, _) -> key.equals("User-Agent", ignoreCase = true) }?.value
        ?: System.getProperty("http.agent")
        ?: "Mozilla/5.0 (Linux; Android)"
    // Every case variant of User-Agent is removed before one is added back, so exactly one is
    // sent. For example, {"user-agent": "X", "Referer": "r"} becomes {"Referer": "r",
    // "User-Agent": "X"}.
    return OkHttpDataSource.Factory(StreamConnections.client)
        .setDefaultRequestProperties(
            headers
                .filterKeys { !it.equals("User-Agent", ignoreCase = true) }
                .plus("User-Agent" to userAgent),
        )
}

@androidx.annotation.OptIn(UnstableApi::class)
object StreamPlayer {

    /** TS extractor flags shared by every media source this player builds. */
    private val extractors = DefaultExtractorsFactory().setTsExtractorFlags(9)

    /** [mediaSourceFactory] over [streamDataSource] with the given headers; refused loads fail
     *  at once through [RefusalsFailFast]. */
    fun mediaSourceFactory(headers: Map<String, String>): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(streamDataSource(headers), extractors)
            .setLoadErrorHandlingPolicy(RefusalsFailFast)

    /** Build a player with live- or VOD-specific buffering and decoder fallback. */
    fun build(context: Context, live: Boolean): ExoPlayer {
        // Both are initialised before VideoDecoders.selector is handed to the renderers factory
        // below.
        StreamFormats.init(context)
        VideoDecoders.init(context)
        val renderers = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            // Decoders are chosen through [VideoDecoders]; on an init failure the next one is tried.
            .setMediaCodecSelector(VideoDecoders.selector)
        return ExoPlayer.Builder(context, renderers).run {
            // The arguments are min buffer, max buffer, media needed to start, and media needed to
            // resume after a rebuffer. Live starts on 2.5 s and resumes on 4 s.
            setLoadControl(
                if (live) {
                    // Live: a small buffer and a quick start.
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 30_000, 2_500, 4_000)
                        .build()
                } else {
                    // Movies: start on 1.5 s of media, but buffer ahead (~50 s) so network
                    // dips don't stall playback.
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(50_000, 50_000, 1_500, 3_000)
                        .build()
                },
            )
            // 10 s on the seek-bar rewind/forward buttons, live and VOD alike.
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        }.also { player ->
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Whenever the player goes idle, after a stop or an error, idle connections on
                    // the shared client are released.
                    if (playbackState == Player.STATE_IDLE) StreamConnections.closeIdle()
                }
            })
            // Only live players get LiveStartPoint; VOD players have no start-point listener.
            if (live) player.addListener(LiveStartPoint(player))
            player.addAnalyticsListener(VideoDecoders.Tracker(player))
            // The audio and subtitle languages chosen in earlier playbacks apply again.
            TrackPreferences.apply(context, player)
        }
    }

    /** Map a stream URL to a media item. Live streams get a live target offset so the player
     *  starts [LIVE_OFFSET_MS] behind the live edge, at normal speed. */
    fun mediaItem(url: String, live: Boolean): MediaItem =
        MediaItem.Builder().apply {
            setUri(url)
            if (live) {
                // With min and max speed both 1.0, the player never speeds up or slows down to
                // reach the target offset. VOD items get no live configuration at all.
                setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(LIVE_OFFSET_MS)
                        .setMinPlaybackSpeed(1.0f)
                        .setMaxPlaybackSpeed(1.0f)
                        .build(),
                )
            }
        }.build()

    /** A [mediaSourceFactory] over a caller-supplied data source. */
    fun mediaSourceFactory(dataSource: DataSource.Factory): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(dataSource, extractors)
            .setLoadErrorHandlingPolicy(RefusalsFailFast)

    /**
     * Fail a load at once when the provider refuses it outright (HTTP 401/403/429) instead
     * of retrying; every other error keeps the default retry policy.
     */
    private object RefusalsFailFast : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // Errors other than an HTTP status error give a null code and keep the default retry
            // policy.
            val code = (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)
                ?.responseCode
            return if (code == 401 || code == 403 || code == 429) {
                // TIME_UNSET tells the loader not to retry, so the error reaches the player at
                // once.
                C.TIME_UNSET
            } else {
                super.getRetryDelayMsFor(loadErrorInfo)
            }
        }
    }
}
