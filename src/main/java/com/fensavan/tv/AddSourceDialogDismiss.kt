package com.fensavan.tv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * This button either dismisses the dialog or steps back, depending on whether a share browser is
 * open.
 */
internal class AddSourceDialogDismiss(private val onDismiss: () -> Unit, private val loading: Boolean, private val browser: MutableState<SmbBrowserState?>) {
    @Composable operator fun invoke() {
        // While a share is being browsed, the button steps back instead of closing the dialog.
        if (browser.value != null) TextButton(onClick = remember { {
                // Only closing is disabled while loading; stepping back through the share stays
                // available.
                addSourceDialogBrowserBack(browser) } }, content = { Text("Back") }) else TextButton(onClick = onDismiss, enabled = !loading, content = { Text("Cancel") })
    }
}
