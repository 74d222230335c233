package com.fensavan.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UpdateRequiredScreen(
    update: AppUpdate,
    phase: UpdatePhase,
    tv: Boolean,
    onStart: () -> Unit,
    onOpenSettings: () -> Boolean,
    onExit: () -> Unit
) {
    // The tv flag switches the whole palette between the dark TV theme and the light phone theme.
    // The same accent is used for the header, progress bar and primary button.
    val focusColor = if (tv) mint else Color(0xFF3E6D25)
    val titleColor = if (tv) Color.White else phoneInk
    val bodyColor = if (tv) muted else phoneMuted
    val primaryRequester = remember { FocusRequester() }
    var settingsFailed by remember { mutableStateOf(false) }
    // The label and action are null together for the waiting phases, so those phases show no
    // primary button. Failed retries through onStart, the same as Ready.
    val (primaryText, primaryAction) = when (phase) {
        UpdatePhase.Ready -> "Download and install" to onStart
        UpdatePhase.NeedsPermission -> "Open settings" to {
            // onOpenSettings reports whether settings could be opened; a false result sets
            // settingsFailed, which adds the "couldn't open the setting directly" sentence to the
            // permission text.
            settingsFailed = !onOpenSettings()
        }
        is UpdatePhase.Failed -> "Try again" to onStart
        else -> null to null
    }
    // The hard gate cannot be navigated away from except by updating or exiting:
    BackHandler(enabled = true, onBack = onExit)
    // Focus follows the actionable button: entering the gate — or its state
    // changing to one with a button — focuses it, so the remote works without
    // hunting for it. Waiting states (downloading, verifying, installing) have
    // no button and therefore focus nothing.
    LaunchedEffect(primaryText) {
        // requestFocus can throw while the requester is not yet attached to a button; runCatching
        // keeps a missed focus request from crashing the gate.
        if (primaryText != null) runCatching { primaryRequester.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (tv) ink else phoneCanvas),
        contentAlignment = Alignment.Center
    ) {
        // On TV the card takes 62% of the width, capped at 720 dp. verticalScroll lets long
        // release notes scroll instead of pushing the buttons off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth(if (tv) 0.62f else 1f)
                .widthIn(max = 720.dp)
                .padding(if (tv) 0.dp else 16.dp)
                .verticalScroll(rememberScrollState())
                .background(if (tv) panel else Color.White, RoundedCornerShape(8.dp))
                .padding(if (tv) 30.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("FENSAVAN / UPDATE", color = focusColor, fontWeight = FontWeight.Black)
            Text(
                "Update required",
                color = titleColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Version ${update.versionName} is available. This version " +
                    "(0.5.10) can no longer be used, so install " +
                    "the update to continue.",
                color = bodyColor,
                fontSize = 14.sp
            )
            // Blank notes skip the whole "What's new" panel rather than showing an empty box.
            if (update.notes.isNotBlank()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (tv) ink else phoneCanvas, RoundedCornerShape(6.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("What's new", color = titleColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(update.notes, color = bodyColor, fontSize = 13.sp)
                }
            }
            when (phase) {
                UpdatePhase.Ready -> {
                    // 1_048_576 is 1024 × 1024, so 15_728_640 bytes shows as "15.0". format uses
                    // the default locale, so the decimal separator may be a comma.
                    val sizeMb = "%.1f".format(update.sizeBytes / 1_048_576.0)
                    Text("Download size: $sizeMb MB", color = bodyColor, fontSize = 13.sp)
                }
                is UpdatePhase.Downloading -> {
                    LinearProgressIndicator(
                        progress = { phase.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = focusColor
                    )
                    // Progress is read as a 0–1 fraction. toInt truncates, so 0.456 shows as 45%,
                    // and the label cannot show 100% until progress reaches exactly 1.
                    Text(
                        "Downloading… ${(phase.progress * 100).toInt()}%",
                        color = bodyColor,
                        fontSize = 13.sp
                    )
                }
                UpdatePhase.Verifying -> {
                    Text("Checking the download…", color = bodyColor, fontSize = 13.sp)
                }
                UpdatePhase.Installing -> {
                    Text(
                        "Follow the installer prompt. Fensavan closes to finish updating; " +
                            "open it again afterwards.",
                        color = bodyColor,
                        fontSize = 13.sp
                    )
                }
                UpdatePhase.NeedsPermission -> {
                    Text(
                        (if (settingsFailed) "This device couldn't open the setting directly. " else "") +
                            "Allow Fensavan to install apps: choose Open settings, turn on " +
                            "\"Allow from this source\", then come back. On Android TV you can " +
                            "also go to Settings → Apps → Security & restrictions → " +
                            "Unknown sources → Fensavan.",
                        color = titleColor,
                        fontSize = 13.sp
                    )
                }
                is UpdatePhase.Failed -> {
                    Text(phase.message, color = Color(0xFFB94E37), fontSize = 13.sp)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both values are checked so that Kotlin smart-casts them to non-null, even though
                // they are always null together.
                if (primaryText != null && primaryAction != null) {
                    // The white ring marks remote focus on TV only. On a phone its width stays 0
                    // dp.
                    var pf by remember { mutableStateOf(false) }
                    Button(
                        onClick = primaryAction,
                        modifier = Modifier
                            .focusRequester(primaryRequester)
                            .onFocusChanged { pf = it.isFocused }
                            .border(
                                if (pf && tv) 3.dp else 0.dp,
                                Color.White,
                                RoundedCornerShape(50)
                            ),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = focusColor,
                            contentColor = if (tv) ink else Color.White
                        )
                    ) {
                        Text(primaryText)
                    }
                }
                // Exit is shown in every phase, so the waiting states also keep a way out besides
                // Back.
                var ef by remember { mutableStateOf(false) }
                OutlinedButton(
                    onClick = onExit,
                    modifier = Modifier
                        .onFocusChanged { ef = it.isFocused }
                        .border(
                            if (ef && tv) 3.dp else 0.dp,
                            Color.White,
                            RoundedCornerShape(50)
                        )
                ) {
                    Text("Exit", color = titleColor)
                }
            }
        }
    }
}
