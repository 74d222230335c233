/*
 * Drives device sign-in by code and shows the screen for a device the server would not seat.
 * QrSignInPanel runs one coroutine that reserves a device code, polls it until it expires or is
 * rejected, then reserves another, all in a loop. It publishes the current code and any error text
 * through two pieces of Compose state, which the layout below reads to show a QR image or spinner,
 * the link and the user code. DeviceBlockedScreen is stateless apart from a focus requester: it
 * renders a Block and hands retry and sign-out back to the caller.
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// ===========================================================================
// Device sign-in: the QR / code panel for each side of the app.
// ===========================================================================

/**
 * The sign-in panel for a device with no session. It reserves a code as soon as the screen
 * appears; its polling loop turns into a session the moment the phone approves.
 * Expiry and a consumed code rotate to a fresh code on their own.
 */
@Composable
fun QrSignInPanel(
    baseUrl: String,
    isTv: Boolean,
    consent: Boolean,
    onSignedIn: (RemoteSession) -> Unit,
    onUnavailable: () -> Unit
) {
    val context = LocalContext.current
    // Null while no code is held, either before the first reservation or after one expires or is
    // rejected; the plate shows a spinner and the text shows placeholders in that case.
    var code by remember { mutableStateOf<DeviceCode?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Read through .value at each poll, so a consent change after the effect started still reaches
    // the next poll without restarting the loop.
    val currentConsent = rememberUpdatedState(consent)

    // Request → poll → on expiry or single-use consumption, request again.
    LaunchedEffect(baseUrl) {
        while (isActive) {
            val reserved = try {
                withContext(Dispatchers.IO) { RemoteSyncClient.requestDeviceCode(baseUrl, context) }
            } catch (e: Exception) {
                // The exception message is shown as-is; the fixed text only appears when the
                // message is null.
                problem = e.message ?: "Could not reach Fensavan. Retrying…"
                // A 429 from the server backs off for a minute; any other failure retries the
                // reservation after ten seconds, and continue skips the rest of the loop body.
                delay(if (e is RemoteApiException && e.statusCode == 429) 60_000L else 10_000L)
                continue
            }
            problem = null
            // A null reservation (as opposed to a thrown error) ends the effect for good after
            // calling onUnavailable.
            if (reserved == null) {
                onUnavailable()
                return@LaunchedEffect
            }
            code = reserved
            // A local val, so the inner loop keeps polling the code it reserved even though the
            // code state is reassigned elsewhere.
            val current = reserved

            while (isActive && System.currentTimeMillis() < current.expiresAtMillis) {
                // The wait comes before each poll, so the first poll happens one interval after
                // the code appears.
                delay(current.intervalMillis)
                val session = try {
                    withContext(Dispatchers.IO) {
                        RemoteSyncClient.pollDeviceCode(baseUrl, current, currentConsent.value)
                    }
                } catch (e: RemoteApiException) {
                    // 410 gone / 404 unknown: this code can never succeed; fetch a new one.
                    if (e.statusCode == 410 || e.statusCode == 404) {
                        code = null
                        break
                    }
                    // This 429 wait is added on top of the normal interval before the next poll.
                    if (e.statusCode == 429) delay(30_000)
                    // Yielding null here and below means "not approved yet": the loop keeps
                    // polling this code until it expires.
                    null
                } catch (e: Exception) {
                    null
                }
                if (session != null) {
                    // The effect returns right after the callback, so no further codes are
                    // reserved once a session exists.
                    onSignedIn(session)
                    return@LaunchedEffect
                }
            }
            // Expired while polling: the while loop re-enters and reserves a fresh code.
            code = null
        }
    }

    val text = if (isTv) Color.White else phoneInk
    val mutedColor = if (isTv) muted else phoneMuted

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The code display: a white plate so the dark QR stays scannable on a dark app.
        Box(
            Modifier
                .size(if (isTv) 210.dp else 170.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Copied to a local so the null check smart-casts; the delegated state property cannot
            // be smart-cast directly.
            val current = code
            if (current == null) {
                CircularProgressIndicator(
                    Modifier.size(28.dp),
                    color = Color(0xFF3E6D25),
                    strokeWidth = 3.dp
                )
            } else {
                // Keyed on the URL, so the bitmap is rebuilt only when a new code arrives, not on
                // every recomposition.
                val qr = remember(current.verificationUrl) {
                    qrBitmap(current.verificationUrl, 420)
                }
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "QR code to sign in",
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("1. Scan the code with your phone's camera", color = text, fontSize = 15.sp)
            Text("2. Sign in to your Fensavan account and tap Approve", color = text, fontSize = 15.sp)
            Text("No camera? Open", color = mutedColor, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            Text(
                text = code?.linkUrl?.removePrefix("https://")?.removePrefix("http://") ?: "…",
                color = text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("and enter", color = mutedColor, fontSize = 13.sp)
            // The dotted placeholder shows while no code is held.
            Text(
                text = code?.userCode ?: "····-····",
                color = if (isTv) mint else Color(0xFF3E6D25),
                fontSize = if (isTv) 34.sp else 28.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
            Text(
                "This screen continues by itself once you approve.",
                color = mutedColor,
                fontSize = 12.sp
            )
            // Only shown while a reservation keeps failing; it is cleared on the next successful
            // request.
            problem?.let { message ->
                Text(message, color = Color(0xFFB94E37), fontSize = 13.sp)
            }
        }
    }
}

/**
 * The full-screen state for a device the server refused to seat.
 */
@Composable
fun DeviceBlockedScreen(
    block: DeviceCheckStore.Block,
    email: String,
    manageUrl: String,
    isTv: Boolean,
    checking: Boolean,
    onRetry: () -> Unit,
    onSignOut: () -> Unit
) {
    val text = if (isTv) Color.White else phoneInk
    val mutedColor = if (isTv) muted else phoneMuted
    val retryFocus = remember { FocusRequester() }

    // Runs once on entry so a remote or D-pad user lands on the retry button; runCatching keeps a
    // failed focus request from throwing out of the effect.
    LaunchedEffect(Unit) {
        runCatching { retryFocus.requestFocus() }
    }

    Box(
        Modifier.fillMaxSize().background(if (isTv) ink else phoneCanvas),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .fillMaxWidth(if (isTv) 0.58f else 1f)
                .background(if (isTv) panel else Color.White, RoundedCornerShape(8.dp))
                .padding(if (isTv) 30.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("FENSAVAN / THIS DEVICE", color = if (isTv) mint else Color(0xFF3E6D25), fontWeight = FontWeight.Black)
            // Unrecognised block codes fall through to a generic headline; the server's own
            // message is still shown on the next line.
            Text(
                text = when (block.code) {
                    "DEVICE_LIMIT" -> "Too many devices on this account"
                    "DEVICE_REVOKED" -> "This device was removed"
                    else -> "Couldn't confirm this device"
                },
                color = text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(block.message, color = mutedColor, fontSize = 14.sp)
            // Only the device-limit case gets the instructions that name the manage address and
            // signed-in email.
            if (block.code == "DEVICE_LIMIT") {
                Text(
                    "Remove a device you no longer use at $manageUrl " +
                        "(signed in as $email), then try again.",
                    color = mutedColor,
                    fontSize = 14.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Disabled while a check is running, and the spinner replaces the label, so retry
                // cannot be fired twice at once.
                Button(onClick = onRetry, modifier = Modifier.focusRequester(retryFocus), enabled = !checking) {
                    if (checking) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Try again")
                    }
                }
                // Sign-out stays enabled even during a check, so the user can always leave this
                // screen.
                OutlinedButton(onClick = onSignOut) {
                    Text("Sign out", color = text)
                }
            }
        }
    }
}
