/*
 * Shows a TV dialog for adding a playlist from a phone, either by scanning a QR code or by typing
 * a short address and a one-time code. A LaunchedEffect loop asks RemoteSyncClient for a link on
 * the IO dispatcher, stores it in Compose state, then ticks once a second: it checks the link's
 * status every LINK_CHECK_MILLIS and counts down to the link's expiry. The state link, problem,
 * secondsLeft and finished is shared by that loop, the UI below and a DisposableEffect that
 * cancels an unused code when the dialog leaves composition. onAdded fires when the code is used,
 * and onUnavailable fires when no link can be issued.
 */
package com.fensavan.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How often to check whether the phone has added the playlist yet. */
private const val LINK_CHECK_MILLIS = 3_000L

/**
 * "Add from phone": shows a QR code plus a typable address and a short code,
 * usable once for one playlist. The dialog polls the code until the phone
 * has used it and then reports the added playlist's name.
 */
@Composable
internal fun AddFromPhoneDialog(
    session: RemoteSession,
    onAdded: (String?) -> Unit,
    onTypeHere: () -> Unit,
    onDismiss: () -> Unit,
    onUnavailable: () -> Unit,
) {
    val context = LocalContext.current
    // Null while a code is being minted or after one lapses; the UI then shows a spinner and
    // placeholders, and onDispose finds nothing to cancel.
    var link by remember { mutableStateOf<PlaylistLink?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var secondsLeft by remember { mutableIntStateOf(0) }
    // Set only when the phone has used the code, so disposal never cancels a code that was already
    // consumed.
    var finished by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the long-running effect call the newest callbacks without
    // restarting when the caller passes fresh lambdas.
    val added by rememberUpdatedState(onAdded)
    val unavailable by rememberUpdatedState(onUnavailable)
    val typeHereFocus = remember { FocusRequester() }

    // Mints a one-time code and polls it until it is used or runs out; a code
    // that lapses is replaced with a new one.
    LaunchedEffect(session.baseUrl) {
        while (isActive) {
            val current = try {
                withContext(Dispatchers.IO) {
                    RemoteSyncClient.createPlaylistLink(session, context)
                }.also { problem = null }
            } catch (e: Exception) {
                // The message appears under the code, and the loop retries after a delay instead
                // of giving up: 60 seconds after an HTTP 429 and 10 seconds after any other
                // failure.
                problem = e.message ?: "Could not reach Fensavan. Retrying…"
                // Back off longer while the server is throttling requests.
                delay(if (e is RemoteApiException && e.statusCode == 429) 60_000 else 10_000)
                continue
            }
            // A null result ends the effect for good, unlike an exception, which is retried.
            if (current == null) { // no link could be issued
                unavailable()
                return@LaunchedEffect
            }
            link = current
            // The first status check waits a full interval, so a freshly minted code is not
            // queried at once.
            var nextCheckAt = System.currentTimeMillis() + LINK_CHECK_MILLIS
            // Wakes every second for the countdown but calls the server only when the wall-clock
            // deadline has passed, which is about every third tick.
            while (true) {
                if (System.currentTimeMillis() >= nextCheckAt) {
                    nextCheckAt = System.currentTimeMillis() + LINK_CHECK_MILLIS
                    // A failed status check counts as still pending.
                    val status = try {
                        withContext(Dispatchers.IO) {
                            RemoteSyncClient.playlistLinkStatus(session, context, current)
                        }
                    } catch (e: Exception) {
                        PlaylistLinkStatus.Pending
                    }
                    when (status) {
                        is PlaylistLinkStatus.Used -> {
                            // Set before the callback runs, so a dialog closed by onAdded does not
                            // cancel the used code.
                            finished = true
                            added(status.playlistName)
                            return@LaunchedEffect
                        }
                        PlaylistLinkStatus.Expired -> {
                            link = null // code lapsed: mint the next one
                            break
                        }
                        PlaylistLinkStatus.Pending -> Unit
                    }
                }
                // The code is replaced at its local expiry time even if the server still reports
                // Pending.
                if (!isActive || System.currentTimeMillis() >= current.expiresAtMillis) {
                    link = null // out of time: mint the next code
                    break
                }
                // Integer division truncates. For example, 125_400 ms left gives 125 seconds,
                // which the text below shows as 2:05.
                secondsLeft = ((current.expiresAtMillis - System.currentTimeMillis()) / 1_000)
                    .toInt().coerceAtLeast(0)
                delay(1_000)
            }
        }
    }

    // Closing the dialog with a code still open cancels that code on the server.
    DisposableEffect(Unit) {
        onDispose {
            // Reads the link at disposal time; a new scope is needed because the composition's own
            // scope is already cancelled here, and runCatching drops any failure.
            val open = link
            if (open != null && !finished) {
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { RemoteSyncClient.cancelPlaylistLink(session, context, open) }
                }
            }
        }
    }

    // Puts initial focus on the "type here" button for remote navigation, and runCatching keeps a
    // failed focus request from breaking the dialog.
    LaunchedEffect(Unit) { runCatching { typeHereFocus.requestFocus() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onTypeHere, modifier = Modifier.focusRequester(typeHereFocus)) { Text("Type the details here instead") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add from your phone") },
        text = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // White quiet zone around the code keeps it scannable.
                Box(
                    modifier = Modifier
                        .size(210.dp)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows a spinner in the white box until a link exists.
                    val url = link?.url
                    if (url == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color(0xFF3E6D25),
                            strokeWidth = 3.dp,
                        )
                    } else {
                        // Keyed on url, so the bitmap is rebuilt only when a new code arrives and
                        // not on every countdown recomposition.
                        val bitmap = remember(url) { qrBitmap(url, 420) }
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "QR code to add a playlist from your phone",
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("1. Scan the code with your phone's camera", fontSize = 15.sp)
                    Text("2. Enter the playlist details and tap Add to TV", fontSize = 15.sp)
                    Text("No sign-in needed on the phone. It appears here by itself.", color = muted, fontSize = 13.sp)
                    Text("No camera? Open", modifier = Modifier.padding(top = 6.dp), color = muted, fontSize = 13.sp)
                    // Drops the scheme so the address is shorter to type, and shows "…" until a
                    // link exists.
                    Text(link?.shortUrl?.removePrefix("https://")?.removePrefix("http://") ?: "…", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("and enter", color = muted, fontSize = 13.sp)
                    // The placeholder stands in until a code exists; softWrap and maxLines keep
                    // the code on one line.
                    Text(
                        link?.code ?: "····-····",
                        color = Color(0xFF3E6D25),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // Shown only while a link exists, because secondsLeft keeps the last code's
                    // value after it lapses.
                    if (link != null) {
                        Text(
                            "Works once, for ${secondsLeft / 60}:${(secondsLeft % 60).toString().padStart(2, '0')} more. A new code follows.",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                    // Cleared by the next successful mint, so the error shows only while retries
                    // are failing.
                    problem?.let { Text(it, color = Color(0xFFB94E37), fontSize = 13.sp) }
                }
            }
        },
    )
}
