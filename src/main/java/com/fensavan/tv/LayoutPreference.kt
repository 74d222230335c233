package com.fensavan.tv

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import kotlin.math.min

object LayoutPreference {
    private const val PREFERENCES = "fensavan_layout"

    /** Whether the device declares the leanback (Android TV) feature. */
    fun isRealTelevision(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /** Uses the shorter side of the real display size in dp, falling back to
     *  smallestScreenWidthDp. Televisions never count as tablets. */
    fun isTablet(context: Context): Boolean {
        if (isRealTelevision(context)) return false
        // The real size is in pixels. Dividing by density gives dp; for example, 1200×1920 at
        // density 2.0 gives 600 dp, which counts as a tablet.
        val metrics = context.resources.displayMetrics
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        val realSize = Point()
        // With no display, the point stays 0×0 and the configuration value is used instead.
        display?.getRealSize(realSize)
        if (realSize.x > 0 && realSize.y > 0) {
            return min(realSize.x, realSize.y) / metrics.density >= 600f
        }
        return context.resources.configuration.smallestScreenWidthDp >= 600
    }
    /**
     * The stored choice only applies on tablets and defaults to false.
     */
    fun tvLayout(context: Context): Boolean =
        isTablet(context) && context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("tv_layout", false)
    fun setTvLayout(context: Context, tvLayout: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("tv_layout", tvLayout).apply()
    }
}
