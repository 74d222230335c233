/*
 * Builds the confirm button for the add-source dialog. On click it reads the field states and
 * passes them to one save callback, chosen by the source string. The button is enabled only when
 * that source's required fields are non-blank and, for playlist sources, a session exists;
 * "Account" instead requires no session. No button is drawn while no source is picked or a share
 * browser is open.
 */
package com.fensavan.tv

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The texts and flags arrive as MutableState, so saving and validation read their current values,
 * while loading and session are fixed per instance.
 */
internal class AddSourceDialogConfirm(private val onSaveStalker: (String, String, String, StalkerDeviceIdentity) -> Unit, private val onSaveM3u: (String, String) -> Unit, private val onSaveXtream: (String, String, String, String) -> Unit, private val onSaveMedia: (String, String, JSONObject) -> Unit, private val onConnectRemote: (String, String, String, Boolean, Boolean) -> Unit, private val source: MutableState<String>, private val backendUrl: MutableState<String>, private val accountEmail: MutableState<String>, private val telemetryConsent: MutableState<Boolean>, private val loading: Boolean, private val session: RemoteSession?, private val browser: MutableState<SmbBrowserState?>, private val playlistName: MutableState<String>, private val portalUrl: MutableState<String>, private val macAddress: MutableState<String>, private val serialNumber: MutableState<String>, private val deviceType: MutableState<String>, private val deviceId: MutableState<String>, private val deviceId2: MutableState<String>, private val signature: MutableState<String>, private val playlistUrl: MutableState<String>, private val xtreamServer: MutableState<String>, private val xtreamUsername: MutableState<String>, private val xtreamPassword: MutableState<String>, private val mediaUrl: MutableState<String>, private val mediaUsername: MutableState<String>, private val mediaPassword: MutableState<String>, private val mediaReferer: MutableState<String>, private val mediaUserAgent: MutableState<String>, private val mediaDomain: MutableState<String>, private val mediaServer: MutableState<String>, private val mediaServerHost: MutableState<String>, private val accountPassword: MutableState<String>, private val createAccount: MutableState<Boolean>) {
    @Composable operator fun invoke() {
        // An empty source means nothing is picked yet.
        if (source.value == "") return; if (browser.value != null) return

        // The keys are state holders, not their values, so the lambda survives typing and still
        // reads each field's .value at click time.
        val save = remember(source, onSaveStalker, onSaveM3u, onSaveXtream, onSaveMedia, onConnectRemote, backendUrl, accountEmail, telemetryConsent) {
            {
                when {
                    // Name, portal URL and MAC are trimmed, but the device identity fields are
                    // passed exactly as typed.
                    source.value == "Stalker Portal" -> onSaveStalker(playlistName.value.trim(), portalUrl.value.trim(), macAddress.value.trim(), StalkerDeviceIdentity(serialNumber = serialNumber.value, deviceType = deviceType.value, deviceId = deviceId.value, deviceId2 = deviceId2.value, signature = signature.value))
                    source.value == "M3U" -> onSaveM3u(playlistName.value.trim(), playlistUrl.value.trim())
                    // Only the password is left untrimmed.
                    source.value == "Xtream Codes" -> onSaveXtream(playlistName.value.trim(), xtreamServer.value.trim(), xtreamUsername.value.trim(), xtreamPassword.value)
                    // Folder settings travel as a JSON object whose password, like Xtream's, is
                    // not trimmed.
                    source.value == "Web folder" -> onSaveMedia(playlistName.value.trim(), "folder", JSONObject().put("url", mediaUrl.value.trim()).put("username", mediaUsername.value.trim()).put("password", mediaPassword.value).put("referer", mediaReferer.value.trim()).put("userAgent", mediaUserAgent.value.trim()))
                    // The resolved server is only stored when it belongs to the host named in the share URL.
                    source.value == "Network share" -> onSaveMedia(playlistName.value.trim(), "smb", JSONObject().put("url", mediaUrl.value.trim()).put("username", mediaUsername.value.trim()).put("password", mediaPassword.value).put("domain", mediaDomain.value.trim()).also { if (mediaServer.value.isNotEmpty() && mediaUrl.value.trim().removePrefix("smb://").substringBefore('/').equals(mediaServerHost.value, ignoreCase = true)) it.put("server", mediaServer.value) })
                    else -> onConnectRemote(backendUrl.value.trim(), accountEmail.value.trim(), accountPassword.value, telemetryConsent.value, createAccount.value)
                }
            }
        }

        // Web folder and network share test for a session in their branch condition. Without one
        // they fall to else, which is false because the source is not "Account".
        val isValid = !loading && when {
            source.value == "Stalker Portal" -> session != null && playlistName.value.isNotBlank() && portalUrl.value.isNotBlank() && macAddress.value.isNotBlank()
            source.value == "M3U" -> session != null && playlistName.value.isNotBlank() && playlistUrl.value.isNotBlank()
            source.value == "Xtream Codes" -> session != null && playlistName.value.isNotBlank() && xtreamServer.value.isNotBlank() && xtreamUsername.value.isNotBlank() && xtreamPassword.value.isNotBlank()
            (source.value == "Web folder" || source.value == "Network share") && session != null -> playlistName.value.isNotBlank() && mediaUrl.value.isNotBlank()
            else -> source.value == "Account" && session == null && backendUrl.value.isNotBlank() && accountEmail.value.isNotBlank() && accountPassword.value.isNotBlank()
        }
        // The label is rebuilt on each recomposition so it picks up the current loading flag.
        val label = AddSourceDialogButtonLabel(loading, source, createAccount)
        // The label is drawn inside the button's RowScope.
        TextButton(onClick = save, enabled = isValid) { label(this) }
    }
}
