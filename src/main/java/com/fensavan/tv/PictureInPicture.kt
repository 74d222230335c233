/*
 * Keeps one host activity and one player ready for the system picture-in-picture window. attach
 * decides support and registers the play/pause receiver, while offer and withdraw swap the single
 * watched player. The player's listener calls update, so the window's aspect ratio, play/pause
 * action and auto-enter flag follow the video. enter and userLeaving request the window, and
 * modeChanged records each switch. Buffering that stalls shortly after a switch fires the reopen
 * callback.
 */
package com.fensavan.tv

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import java.lang.ref.WeakReference

/** System picture-in-picture float for foreground playback. */
object PictureInPicture {
    private const val TAG = "FensavanPip"
    private const val ACTION_TOGGLE = "com.fensavan.tv.PIP_TOGGLE"
    private const val RESIZE_WINDOW_MS = 10_000L
    private const val STALL_MS = 2_500L

    /**
     * Held weakly so the singleton does not keep a destroyed activity alive; update and enter do
     * nothing once it is gone.
     */
    private var activity: WeakReference<Activity>? = null
    private var supported = false
    private var player: Player? = null
    private var reopen: (() -> Unit)? = null
    /**
     * Time of the last mode switch; buffering within RESIZE_WINDOW_MS of it is treated as a
     * possible stall.
     */
    private var resizedAt = 0L

    var active by mutableStateOf(false)
        private set
    var enabled by mutableStateOf(true)

    val available: Boolean get() = supported && enabled

    private val handler = Handler(Looper.getMainLooper())
    private val playerListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) = update()

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = update()

        // Buffering that starts within ten seconds of a switch and still holds 2.5 s later reopens
        // the stream; the captured reference stops the check acting on a player offered meanwhile.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (
                playbackState == Player.STATE_BUFFERING &&
                System.currentTimeMillis() - resizedAt <= RESIZE_WINDOW_MS
            ) {
                val captured = player ?: return
                handler.postDelayed({
                    if (player === captured && captured.playbackState == Player.STATE_BUFFERING) {
                        Log.i(TAG, "stalled after resize; reopening")
                        reopen?.invoke()
                    }
                }, STALL_MS)
            }
        }
    }

    private val toggleReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // Fired by the window's action; flipping playWhenReady triggers
            // onPlayWhenReadyChanged, which calls update and swaps the icon.
            player?.let { it.playWhenReady = !it.playWhenReady }
        }
    }

    fun attach(host: Activity) {
        activity = WeakReference(host)
        supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            host.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        if (supported) {
            ContextCompat.registerReceiver(
                host,
                toggleReceiver,
                IntentFilter(ACTION_TOGGLE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    fun detach(host: Activity) {
        // Each host unregisters its own registration, even after a newer one attached.
        // unregisterReceiver throws if the receiver is not registered.
        if (supported) runCatching { host.unregisterReceiver(toggleReceiver) }
        // An older host detaching after a newer one attached must not clear the newer reference.
        if (activity?.get() !== host) return
        activity = null
    }

    fun modeChanged(inPictureInPicture: Boolean) {
        active = inPictureInPicture
        resizedAt = System.currentTimeMillis()
    }

    fun userLeaving() {
        // Before Android 12 there is no auto-enter, so leaving the app during playback enters the
        // window by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && eligible()) enter()
    }

    fun enter(): Boolean {
        val host = activity?.get() ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !available || player == null) {
            return false
        }
        // Already floating counts as success; any exception from the system call yields false.
        if (host.isInPictureInPictureMode) return true
        return runCatching { host.enterPictureInPictureMode(params(host)) }.getOrDefault(false)
    }

    internal fun offer(offered: Player, reopenStream: () -> Unit) {
        // Replaced even for the same player, so the latest lambda is always the one invoked.
        reopen = reopenStream
        val current = player
        if (current === offered) return
        current?.removeListener(playerListener)
        player = offered
        offered.addListener(playerListener)
        update()
    }

    internal fun withdraw(withdrawn: Player) {
        // A stale withdraw from a player already replaced by a newer offer is ignored.
        if (player !== withdrawn) return
        withdrawn.removeListener(playerListener)
        player = null
        reopen = null
        update()
    }

    /**
     * Without fresh params the window would keep an outdated ratio, action or auto-enter flag.
     */
    fun update() {
        val host = activity?.get() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && supported) {
            runCatching { host.setPictureInPictureParams(params(host)) }
        }
    }

    private fun eligible() = available && player?.playWhenReady == true

    private fun params(host: Activity): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        player?.videoSize?.let { size ->
            if (size.width > 0 && size.height > 0) {
                // The pixel aspect ratio gives the displayed width, e.g. 720x480 at 1.5 becomes
                // 1080.
                val width = (size.width * size.pixelWidthHeightRatio)
                    .toInt()
                    .coerceAtLeast(1)
                // The system rejects ratios beyond about 2.39:1 either way, so 1920x800 (2.4) is
                // clamped to 2.38 and sent as 2380/1000.
                val ratio = (width.toFloat() / size.height).coerceIn(0.42f, 2.38f)
                builder.setAspectRatio(Rational((ratio * 1000).toInt(), 1000))
            }
        }
        val playing = player?.playWhenReady == true
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one intent, and the package restricts
        // delivery to this app's unexported receiver.
        val intent = PendingIntent.getBroadcast(
            host,
            0,
            Intent(ACTION_TOGGLE).setPackage(host.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setActions(
            listOf(
                RemoteAction(
                    Icon.createWithResource(
                        host,
                        if (playing) {
                            android.R.drawable.ic_media_pause
                        } else {
                            android.R.drawable.ic_media_play
                        }
                    ),
                    if (playing) "Pause" else "Play",
                    if (playing) "Pause" else "Play",
                    intent
                )
            )
        )
        // From Android 12 the system enters the window itself when auto-enter is on; tying it to
        // eligible() keeps paused or withdrawn playback from floating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(eligible())
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }
}
