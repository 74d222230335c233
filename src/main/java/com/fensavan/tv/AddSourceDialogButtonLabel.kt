/*
 * Renders the confirm button's content: a small spinner while loading, otherwise a text label
 * chosen from the selected source and the create-account flag.
 */
package com.fensavan.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddSourceDialogButtonLabel(private val loading: Boolean, private val source: MutableState<String>, private val createAccount: MutableState<Boolean>) {
    @Composable operator fun invoke(scope: RowScope) {
        // For example, source "Account" gives "Create account" when createAccount is true and
        // "Sign in" when it is false, and any other source gives "Add playlist".
        if (loading) return CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(if (source.value == "Account") if (createAccount.value) "Create account" else "Sign in" else "Add playlist")
    }
}
