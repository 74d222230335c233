/*
 * Lets the viewer switch the audio and subtitle tracks of an ExoPlayer. TrackButtons keeps a
 * snapshot of the player's current tracks, refreshed by a listener, and turns the audio and text
 * groups into numbered TrackChoice entries with readable labels. A button for each kind appears
 * only when there is something to pick. Tapping one sets picking, which opens a dialog; choosing
 * an entry rewrites the player's track selection parameters, saves the language through
 * TrackPreferences and closes the dialog, while onPicking reports each open or close.
 */
package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

/**
 * Null, blank and undetermined tags give null. Otherwise the tag's display name in the default
 * locale is returned, or the tag itself when that lookup comes back blank or unchanged; for
 * example "de" in an English locale gives "German".
 */
private fun languageName(language: String?): String? {
    val tag = language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED } ?: return null
    val locale = Locale.forLanguageTag(tag)
    return locale.getDisplayLanguage(Locale.getDefault()).takeIf { it.isNotBlank() && it != tag } ?: tag
}

/**
 * The authored label is dropped when it only repeats the language name, ignoring case. Audio
 * channel counts 1, 2, 6 and 8 add a detail, other counts add none, and the forced flag adds one
 * for any type. For example, language "de", no label, six channels and forced gives "German (5.1,
 * Forced)"; with neither language nor label it is "Track n".
 */
private fun trackLabel(format: Format, type: Int, fallbackNumber: Int): String {
    val language = languageName(format.language)
    val authoredLabel = format.label?.takeIf { it.isNotBlank() && !it.equals(language, ignoreCase = true) }
    val details = mutableListOf<String>()
    if (type == C.TRACK_TYPE_AUDIO) {
        when (format.channelCount) {
            1 -> details += "Mono"
            2 -> details += "Stereo"
            6 -> details += "5.1"
            8 -> details += "7.1"
        }
    }
    if ((format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) details += "Forced"
    val base = listOfNotNull(language, authoredLabel).joinToString(" · ").ifBlank { "Track $fallbackNumber" }
    return if (details.isEmpty()) base else "$base (${details.joinToString(", ")})"
}

/**
 * index runs across every group of the type, so fallback numbers go 1, 2, 3 over all groups
 * instead of restarting in each group.
 */
private fun choices(tracks: Tracks, type: Int): List<TrackChoice> {
    var index = 0
    return tracks.groups.filter { it.type == type }.flatMap { group ->
        (0 until group.length).map { trackIndex ->
            index += 1
            val format = group.getTrackFormat(trackIndex)
            // The group and the index within it are kept so an override can target exactly this
            // track.
            TrackChoice(trackLabel(format, type, index), group, trackIndex, group.isTrackSelected(trackIndex), format.language, group.isTrackSupported(trackIndex))
        }
    }
}

@Composable
fun TrackButtons(player: ExoPlayer?, isActive: Boolean, modifier: Modifier = Modifier, onPicking: (Boolean) -> Unit = {}) {
    // Without a player nothing is drawn and no listener is registered.
    val trackPlayer = player ?: return
    val context = LocalContext.current
    // Keyed on the player, so a new player starts from its own tracks; the listener below replaces
    // the snapshot and triggers recomposition.
    var tracks by remember(trackPlayer) { mutableStateOf(trackPlayer.currentTracks) }
    DisposableEffect(trackPlayer) {
        val listener = object : Player.Listener { override fun onTracksChanged(changed: Tracks) { tracks = changed } }
        trackPlayer.addListener(listener)
        onDispose { trackPlayer.removeListener(listener) }
    }
    // Holds the track type being picked, or null while no dialog is shown.
    var picking by remember { mutableStateOf<Int?>(null) }
    // Reruns on every change of picking, so the caller learns when the dialog opens and closes.
    LaunchedEffect(picking) { onPicking(picking != null) }
    val audio = choices(tracks, C.TRACK_TYPE_AUDIO)
    val text = choices(tracks, C.TRACK_TYPE_TEXT)
    // One audio track or none, and no subtitles, leaves nothing to choose, so nothing is drawn.
    if (audio.size <= 1 && text.isEmpty()) return

    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // With no selected audio track the button reads "Auto".
        if (audio.size > 1) TrackButton("Audio: ${audio.firstOrNull { it.selected }?.label ?: "Auto"}", isActive) { picking = C.TRACK_TYPE_AUDIO }
        if (text.isNotEmpty()) TrackButton("Subtitles: ${text.firstOrNull { it.selected }?.label ?: "Off"}", isActive) { picking = C.TRACK_TYPE_TEXT }
    }

    val type = picking ?: return
    val options = if (type == C.TRACK_TYPE_AUDIO) audio else text
    // Subtitles get an extra "Off" entry, selected when no text track is active
    val choices = if (type == C.TRACK_TYPE_TEXT) listOf(TrackChoice("Off", null, -1, text.none { it.selected }, null)) + options else options
    // Builds on the current parameters, so selections for other track types are kept.
    fun choose(option: TrackChoice) {
        trackPlayer.trackSelectionParameters = trackPlayer.trackSelectionParameters.buildUpon().also { parameters ->
            if (option.group == null) {
                // "Off" removes text overrides and disables the text type, then saves a null
                // subtitle preference.
                parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                TrackPreferences.saveText(context, null)
            } else {
                // Re-enables the type in case subtitles were turned off before. A text track
                // without a language is saved as undetermined, which keeps it distinct from the
                // null saved for "Off".
                parameters.setTrackTypeDisabled(type, false).setOverrideForType(
                    TrackSelectionOverride(option.group.mediaTrackGroup, option.index))
                if (type == C.TRACK_TYPE_AUDIO) TrackPreferences.saveAudio(context, option.language)
                else TrackPreferences.saveText(context, option.language ?: C.LANGUAGE_UNDETERMINED)
            }
        }.build()
        // Closing happens only after the new parameters are applied.
        picking = null
    }
    // Dismissing or pressing Close only clears picking and leaves the selection as it was.
    AlertDialog(
        onDismissRequest = { picking = null },
        confirmButton = { TextButton(onClick = { picking = null }) { Text("Close") } },
        title = { Text(if (type == C.TRACK_TYPE_AUDIO) "Audio language" else "Subtitles") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(choices) { choice ->
                    val rowFocused = remember { mutableStateOf(false) }
                    // Unselected labels are padded with spaces to line up with the check mark;
                    // unsupported tracks are dimmed and cannot be clicked.
                    Text(
                        text = if (choice.selected) "✓ ${choice.label}" else "    ${choice.label}",
                        color = if (choice.supported) Color.White else phoneSubtle,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().onFocusChanged { rowFocused.value = it.isFocused }
                            .background(if (rowFocused.value) Color(0xff18382c) else Color.Transparent, RoundedCornerShape(6.dp))
                            .border(if (rowFocused.value) 2.dp else 0.dp, if (rowFocused.value) mint else Color.Transparent, RoundedCornerShape(6.dp))
                            .clickable(enabled = choice.supported) { choose(choice) }
                            .padding(10.dp),
                    )
                }
            }
        },
    )
}

@Composable
private fun TrackButton(text: String, isActive: Boolean, onClick: () -> Unit) {
    // Focus only changes the border; isActive switches between the dark and light colours and the
    // text size.
    val focused = remember { mutableStateOf(false) }
    Text(text,
        color = if (isActive) Color.White else phoneInk, fontSize = if (isActive) 15.sp else 13.sp, maxLines = 1,
        modifier = Modifier.onFocusChanged { focused.value = it.isFocused }
            .background(if (isActive) Color(0xcc1a241e) else Color.White, RoundedCornerShape(6.dp))
            .border(if (focused.value) 2.dp else 1.dp,
                if (focused.value) mint else if (isActive) Color(0xff3a4a3f) else Color(0xffd5dcd2), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp))
}
