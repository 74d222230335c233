/*
 * Compose helpers: one reports whether the device declares a touchscreen, the other runs a
 * callback on each tap.
 */
package com.fensavan.tv

import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext

@Composable
fun hasTouchScreen(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so the package manager is queried once, not on every recomposition.
    return remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
}

internal fun Modifier.onBackgroundTap(onTap: () -> Unit): Modifier =
    pointerInput(Unit) {
        detectTapGestures { onTap() }
    }
