package com.fensavan.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sign in or create the Fensavan account. Where [qrLogin] is on, a television also shows the QR
 * panel, whose approved session goes to [onQrSignedIn] (a SignedInHandler). [onSignIn] takes the server, email, password,
 * the create-account switch and the telemetry consent.
 */
@Composable
internal fun AccountAccessScreen(
    isTelevision: Boolean,
    loading: Boolean,
    error: String?,
    qrLogin: Boolean,
    onQrSignedIn: (RemoteSession) -> Unit,
    onClose: () -> Unit,
    onSignIn: (String, String, String, Boolean, Boolean) -> Unit,
) {
    val server = remember { mutableStateOf(ServerConfig.url) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val createAccount = remember { mutableStateOf(false) }
    val consent = remember { mutableStateOf(false) }
    // The panel goes away for good when the server offers no device codes.
    val qrAvailable = remember { mutableStateOf(true) }
    val text = if (isTelevision) Color.White else phoneInk
    Box(Modifier.fillMaxSize().background(if (isTelevision) ink else phoneCanvas), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .fillMaxWidth(if (isTelevision) 0.7f else 1f)
                .background(if (isTelevision) panel else Color.White, RoundedCornerShape(8.dp))
                .verticalScroll(rememberScrollState())
                .padding(if (isTelevision) 30.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("FENSAVAN / ACCOUNT", color = if (isTelevision) mint else Color(0xFF3E6D25), fontWeight = FontWeight.Black)
            if (isTelevision && qrLogin && qrAvailable.value) {
                QrSignInPanel(baseUrl = server.value, isTv = true, consent = consent.value, onSignedIn = onQrSignedIn, onUnavailable = { qrAvailable.value = false })
                Text("Or sign in here", color = text, fontSize = 15.sp)
            }
            if (ServerConfig.editable) FormField(server, "Server")
            FormField(email, "Email")
            FormField(password, "Password", secret = true)
            Row(Modifier.toggleable(createAccount.value) { createAccount.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = createAccount.value, onCheckedChange = null)
                Text("Create a new account", color = text, modifier = Modifier.padding(start = 10.dp))
            }
            Row(Modifier.toggleable(consent.value) { consent.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = consent.value, onCheckedChange = null)
                Text("Share this device's model and app version", color = text, fontSize = 13.sp)
            }
            error?.let { Text(it, color = Color(0xFFB94E37), fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { onSignIn(server.value.trim(), email.value.trim(), password.value, createAccount.value, consent.value) },
                    enabled = !loading && email.value.isNotBlank() && password.value.isNotBlank(),
                ) { AccountAccessScreenButtonContent(loading, createAccount).invoke(this) }
                TextButton(onClick = onClose) { Text("Not now", color = text) }
            }
        }
    }
}

/** One text field of the account and source forms; a secret one hides what is typed. */
@Composable
internal fun FormField(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
