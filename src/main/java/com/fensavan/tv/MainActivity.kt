/*
 * Hosts the Compose app and feeds it activity state: layout mode, a resume counter, a foreground
 * flag and any pending launcher intent. Lifecycle callbacks write Compose state fields that
 * setContent reads, so each change recomposes the UI. Picture-in-picture events go to
 * PictureInPicture between attach in onCreate and detach in onDestroy.
 */
package com.fensavan.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    private val isRealTelevision by lazy { LayoutPreference.isRealTelevision(this) }
    private val isTablet by lazy { LayoutPreference.isTablet(this) }
    private val tvLayout = mutableStateOf(false)
    private val resumeCount = mutableIntStateOf(0)
    private val foreground = mutableStateOf(true)
    /**
     * Holds a launcher intent until the UI clears it through onLauncherIntentConsumed.
     */
    private val launcherRequest = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start reads the launch intent, so recreation with saved state does not take
        // it again.
        if (savedInstanceState == null) takeLauncherRequest(intent)
        PictureInPicture.attach(this)
        tvLayout.value = LayoutPreference.tvLayout(this)
        applyOrientation()
        setContent {
            // A real television always uses the TV layout; on other devices the saved preference
            // decides.
            val useTvLayout = isRealTelevision || tvLayout.value
            // Rebuild the whole UI when the layout mode changes.
            key(useTvLayout) {
                FensavanApp(
                    tvLayout = useTvLayout,
                    resumeTick = resumeCount.intValue,
                    foreground = foreground.value,
                    onSwitchLayout = if (isTablet) {
                        { switchLayout() }
                    } else {
                        null
                    },
                    launcherIntent = launcherRequest.value,
                    onLauncherIntentConsumed = { launcherRequest.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeLauncherRequest(intent)
    }

    private fun takeLauncherRequest(source: Intent?) {
        val intent = source ?: return
        // Intents with any other action are ignored and leave the current request unchanged.
        if (intent.action != LauncherProvider.OPEN_ACTION) return
        launcherRequest.value = intent
    }

    override fun onStart() {
        super.onStart()
        foreground.value = true
    }

    override fun onStop() {
        foreground.value = false
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Incremented on every resume so the UI receives a new resumeTick even when nothing else
        // changed.
        resumeCount.intValue++
    }

    private fun switchLayout() {
        tvLayout.value = !tvLayout.value
        LayoutPreference.setTvLayout(this, tvLayout.value)
        applyOrientation()
    }

    private fun applyOrientation() {
        // Non-tablets keep their orientation; tablets lock to landscape in TV layout and return to
        // unspecified otherwise.
        if (!isTablet) return
        requestedOrientation =
            if (tvLayout.value) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
    }

    override fun onDestroy() {
        PictureInPicture.detach(this)
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        PictureInPicture.userLeaving()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        PictureInPicture.modeChanged(isInPictureInPictureMode)
    }
}
