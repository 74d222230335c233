/*
 * Each time it is composed, it checks a loading flag fixed at construction and an observable
 * create-account state to decide what the button shows.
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

/** Content of the account access button: a spinner while loading, otherwise the action label. */
internal class AccountAccessScreenButtonContent(
    private val loading: Boolean,
    private val createAccount: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // Loading takes priority, so the label is hidden whatever createAccount holds.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(size = 18.dp),
                strokeWidth = 2.dp
            )
        } else {
            // Reading createAccount.value during composition subscribes to it, so toggling the
            // state recomposes and swaps the label.
            Text(text = if (createAccount.value) "Create account" else "Sign in")
        }
    }
}
