/*
 * A TV-style browser for SMB shared folders, drawn from a SmbBrowserState object. SmbBrowser reads
 * state.step and draws one of four screens: computers, sign-in, shares or folders. Every row click
 * goes to a state method such as search, openServer, signIn, openShare, openSubfolder or
 * useFolder. The state owns all navigation, while this code only reads its fields and writes
 * username, password and typedShare back. Each step gets a fresh FocusRequester, attached to at
 * most one element per screen, and a launched effect moves focus onto it.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Browser for SMB shared folders: pick a computer, sign in, pick a share,
// then walk its folders. Focus is moved onto the first row whenever the
// step changes (once the initial search has something to show), retried
// each frame until it lands.
@Composable
fun SmbBrowser(state: SmbBrowserState) {
    // Keyed on the state object, so it runs when this browser enters composition with a new state.
    // It starts a scan only when nothing is listed and none is running, so coming back with
    // results already shown starts no new scan.
    LaunchedEffect(state) {
        if (state.servers.isEmpty() && !state.searching) state.search()
    }
    // Muted colour for hint text: the surface text colour at 65% alpha.
    val dim = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
    val step = state.step
    // Remembered per step, so the effect below targets whichever element the current screen
    // attaches, never a node from the screen before.
    val focusRequester = remember(step) { FocusRequester() }
    // True only on the computers screen while the first scan still has no results. Then the first
    // server row is absent and "Search again" is hidden, so no element carries the requester.
    val searching = step is SmbBrowserState.Step.Servers &&
        state.servers.isEmpty() && state.searching
    // Re-runs whenever the step changes or `searching` turns false. That is how focus reaches the
    // first row once the initial scan shows something.
    LaunchedEffect(step, searching) {
        if (searching) return@LaunchedEffect
        // Retry for up to ten frames until the first row accepts focus.
        repeat(10) {
            // Waits a frame so the newly composed element can be attached. An exception from an
            // unattached requester counts as a miss, and after ten misses the effect ends
            // silently.
            withFrameNanos {}
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Servers is compared as a single value, while the other steps carry data, which smart
        // casts expose as step.server, step.shares and so on.
        when (step) {
            SmbBrowserState.Step.Servers -> {
                Text(
                    when {
                        // The hint depends on both flags. For example, searching with an empty
                        // list shows the looking message, a finished scan with an empty list shows
                        // the none-found message, and any listed server shows the pick message,
                        // even mid-rescan.
                        state.searching && state.servers.isEmpty() ->
                            "Looking for computers and NAS drives sharing folders on this network…"
                        state.servers.isEmpty() ->
                            "No shared folders were found on this network."
                        else -> "Pick the computer or NAS drive that has your videos."
                    },
                    color = dim,
                    fontSize = 13.sp,
                )
                // Also shown during a rescan while the earlier results stay listed.
                if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Only index 0 takes the requester, so focus starts on the first computer.
                state.servers.forEachIndexed { i, server ->
                    BrowserRow(
                        title = server.name,
                        subtitle = if (server.unnamed) "Name not shown" else server.address,
                        modifier = if (i == 0) Modifier.focusRequester(focusRequester)
                        else Modifier,
                    ) { state.openServer(server) }
                }
                // Hidden while a scan runs, so this row can't start a second overlapping search.
                if (!state.searching) {
                    BrowserRow(
                        title = "Search again",
                        subtitle = "Look for shared folders on this network once more",
                        modifier = if (state.servers.isEmpty()) Modifier.focusRequester(focusRequester)
                        else Modifier,
                    ) { state.search() }
                    // Troubleshooting text appears only after a finished scan that found nothing.
                    if (state.servers.isEmpty()) {
                        Text(
                            "Check that this device is on the same Wi-Fi or wired network " +
                                "as the computer or NAS, that file sharing is on there " +
                                "(on Windows: network discovery and file sharing), and " +
                                "that it isn't on a guest network. You can also go back " +
                                "and type the share's address.",
                            color = dim,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            is SmbBrowserState.Step.SignIn -> {
                // step.server comes from the smart-cast SignIn step.
                Text("Sign in to ${step.server.name}", fontWeight = FontWeight.SemiBold)
                Text(
                    "Use a username and password of an account on that computer or " +
                        "NAS. For a Windows PC signed in with a Microsoft account, use " +
                        "the account's email address.",
                    color = dim,
                    fontSize = 12.sp,
                )
                OutlinedTextField(
                    value = state.username,
                    onValueChange = { state.username = it },
                    // Focus lands here on arrival.
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    label = { Text("Username") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = state.password,
                    onValueChange = { state.password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // Enabled only with a non-blank username and no request in flight; the password
                // may be empty.
                BrowserRow(
                    title = "Show shared folders",
                    subtitle = "Sign in and list the shared folders",
                    enabled = !state.busy && state.username.isNotBlank(),
                ) { state.signIn() }
            }
            is SmbBrowserState.Step.Shares -> {
                Text(
                    "Shared folders on ${step.server.name}",
                    fontWeight = FontWeight.SemiBold,
                )
                // An empty share list still leaves the typed-name field below as a way forward.
                if (step.shares.isEmpty()) {
                    Text(
                        "No shared folders are visible here. If you know the share's " +
                            "name, type it.",
                        color = dim,
                        fontSize = 12.sp,
                    )
                }
                // The first share row takes the requester; folder names are shown as given.
                step.shares.forEachIndexed { i, share ->
                    BrowserRow(
                        title = share,
                        subtitle = "Shared folder",
                        modifier = if (i == 0) Modifier.focusRequester(focusRequester)
                        else Modifier,
                    ) { state.openShare(share) }
                }
                // Receives the requester only when there are no share rows, so focus never has two
                // targets.
                TypedShare(
                    state = state,
                    modifier = if (step.shares.isEmpty()) Modifier.focusRequester(focusRequester)
                    else Modifier,
                )
            }
            is SmbBrowserState.Step.Folders -> {
                // Breadcrumb of server, share and path. For example, server "nas", share "media"
                // and path ["shows", "drama"] give "nas  ›  media  ›  shows  ›  drama".
                Text(
                    (listOf(step.server.name, step.share) + step.path)
                        .joinToString("  ›  "),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
                // Picks the current folder; the folder rows below open subfolders.
                BrowserRow(
                    title = "Use this folder",
                    subtitle = "Its videos, and those in every folder inside it, " +
                        "are listed under Media",
                    modifier = Modifier.focusRequester(focusRequester),
                    highlighted = true,
                ) { state.useFolder() }
                // Shown even at a leaf folder, where "Use this folder" is still the only action.
                if (step.folders.isEmpty()) {
                    Text("No folders inside.", color = dim, fontSize = 12.sp)
                }
                // Folder rows carry no requester, so on every folder screen focus starts on "Use
                // this folder".
                step.folders.forEach { folder ->
                    BrowserRow(title = folder, subtitle = "Open folder") {
                        state.openSubfolder(folder)
                    }
                }
            }
        }
        // One busy bar serves every step and sits below that step's content.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Any non-null message from the state is shown under whichever step is active, in a fixed
        // rust red.
        state.message?.let { message ->
            Text(message, color = Color(0xFFB94E37), fontSize = 13.sp)
        }
    }
}

/**
 * A text field bound to state.typedShare. The open row appears only when the text is non-blank;
 * its title shows the trimmed name, while openShare receives the text exactly as typed.
 */
@Composable
private fun TypedShare(state: SmbBrowserState, modifier: Modifier) {
    OutlinedTextField(
        value = state.typedShare,
        onValueChange = { state.typedShare = it },
        modifier = modifier.fillMaxWidth(),
        label = { Text("Or type a share name") },
        singleLine = true,
    )
    if (state.typedShare.isNotBlank()) {
        BrowserRow(
            title = "Open ${state.typedShare.trim()}",
            subtitle = "Open the share by its name",
        ) { state.openShare(state.typedShare) }
    }
}

// The focused row gets a primary-coloured border and a stronger tint.
@Composable
private fun BrowserRow(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Each row keeps its own focus flag. The flag is set by onFocusChanged and drives both the
    // tint and the border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // Focus takes precedence over highlight: a focused "Use this folder" row gets 0.16 primary,
    // not 0.08.
    val background = when {
        focused -> scheme.primary.copy(alpha = 0.16f)
        highlighted -> scheme.primary.copy(alpha = 0.08f)
        else -> scheme.onSurface.copy(alpha = 0.05f)
    }
    // Order matters here. The caller's modifier comes first, so a focusRequester attaches to the
    // clickable's focus node. clip precedes background, so the tint follows the rounded corners.
    // onFocusChanged sits before clickable, so it sees that node's focus. padding comes last, so
    // it stays inside the tinted area.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) scheme.primary else Color.Transparent,
                shape,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 takes the remaining width, which keeps the chevron pinned to the right edge
        // whatever the title length.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (enabled) {
                    if (highlighted) scheme.primary else scheme.onSurface
                } else {
                    scheme.onSurface.copy(alpha = 0.4f)
                },
            )
            Text(
                subtitle,
                fontSize = 12.sp,
                color = scheme.onSurface.copy(alpha = 0.65f),
                lineHeight = 16.sp,
            )
        }
        // Decorative chevron; the whole row handles the click, not this glyph.
        Text(
            "›",
            color = scheme.onSurface.copy(alpha = 0.5f),
            fontSize = 22.sp,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}
