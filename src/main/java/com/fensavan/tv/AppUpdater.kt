/*
 * Drives a required self-update and shows the screen that blocks the app until it is done.
 * AppUpdater asks the server which version is required and saves the answer in preferences so it
 * survives restarts. It downloads the APK into the cache, resuming partial files, checks its size
 * and SHA-256, and commits it through a PackageInstaller session. The install result comes back as
 * a broadcast to a receiver registered at construction, which turns it into a phase.
 * UpdateRequiredScreen draws the current phase with one action button where one applies; dispose
 * ends the updater and onResume lets an install waiting on permission continue.
 */
package com.fensavan.tv

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both required and phase are Compose state, so a screen reading them recomposes whenever check, a
 * download or an install status changes them. At most one download-and-install coroutine runs at a
 * time, and job holds it.
 */
class AppUpdater(private val context: Context, private val scope: CoroutineScope) {
    /**
     * Only the serialized required update is stored here, under KEY_REQUIRED.
     */
    private val preferences = context.getSharedPreferences("fensavan_updates", Context.MODE_PRIVATE)
    /**
     * The same string builds both the receiver's filter and the commit intent, so the two must
     * stay equal for results to arrive.
     */
    private val statusAction = "${context.packageName}.UPDATE_INSTALL_STATUS"
    /**
     * The current download-and-install coroutine; null until start first runs.
     */
    private var job: Job? = null

    /**
     * Seeded from preferences so an update found earlier blocks the app at once, even when the
     * next check cannot reach the server.
     */
    var required by mutableStateOf(cachedRequirement())
        private set
    var phase: UpdatePhase by mutableStateOf(UpdatePhase.Ready)
        private set

    /**
     * Receives the session result broadcast that install's PendingIntent sends.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) = onInstallStatus(intent)
    }

    init {
        // Registered once per instance; dispose must unregister it. Not exported, so other apps
        // cannot deliver this action to it.
        ContextCompat.registerReceiver(
            context,
            statusReceiver,
            IntentFilter(statusAction),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Drop downloads that are not newer than this build (version code 33).
        File(context.cacheDir, "updates").listFiles()?.forEach { apk ->
            val code = apk.name.removePrefix("fensavan-").removeSuffix(".apk").toIntOrNull()
            // A name that does not parse, such as fensavan-x.apk, gives null and is deleted too;
            // fensavan-34.apk stays for a later resume.
            if (code == null || code <= 33) apk.delete()
        }
    }

    /**
     * Cancels any running job but keeps a partial download, so the next start can resume it.
     */
    fun dispose() {
        context.unregisterReceiver(statusReceiver)
        job?.cancel()
    }

    // The requirement saved by the last check, if it is still newer than this build.
    private fun cachedRequirement(): AppUpdate? =
        preferences.getString(KEY_REQUIRED, null)
            ?.let { runCatching { AppUpdate.fromJson(JSONObject(it)) }.getOrNull() }
            ?.takeIf { it.versionCode > 33 }

    /**
     * State changes only on a successful reply. A reply with latest but updateRequired false
     * clears the saved requirement, as does one with no latest.
     */
    suspend fun check(apiBase: String) {
        val root = try {
            withContext(Dispatchers.IO) {
                RemoteSyncClient.requestJson("${apiBase}/app/latest?versionCode=33", "GET", null)
            }
        } catch (exception: CancellationException) {
            // Rethrown before the generic catch: coroutine cancellation uses this type, and
            // swallowing it would let check carry on after its caller was cancelled.
            throw exception
        } catch (exception: Exception) {
            return // a failed check keeps the last saved requirement
        }
        // Example: {"updateRequired":true,"latest":{...}} yields an update; false or a missing
        // latest yields null.
        val update = root.optJSONObject("latest")
            ?.takeIf { root.optBoolean("updateRequired") }
            ?.let { AppUpdate.fromJson(it, apiBase) }
        if (update == null) preferences.edit().remove(KEY_REQUIRED).apply()
        else preferences.edit().putString(KEY_REQUIRED, update.toJson().toString()).apply()
        // Example: required was 34 and the server now asks for 35, so the job fetching 34 is
        // cancelled and the screen returns to Ready. If both are 34, a running download goes on
        // untouched; 34 to null also cancels.
        if (update?.versionCode != required?.versionCode) {
            job?.cancel()
            phase = UpdatePhase.Ready
        }
        required = update
    }

    /**
     * Does nothing without a required update or while a job is active, so repeated presses never
     * start parallel downloads. It is called again after a failure or once permission is granted,
     * and download then reuses the cached file.
     */
    fun start() {
        val update = required ?: return
        if (job?.isActive == true) return
        job = scope.launch {
            try {
                val apk = download(update)
                install(apk)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Any other error, such as a bad HTTP status or a checksum mismatch, ends as
                // Failed with its message, and the screen's Try again button calls start again.
                phase = UpdatePhase.Failed(exception.message ?: "The update could not be downloaded. Try again.")
            }
        }
    }

    // Continues an update that was waiting for the install permission.
    fun onResume() {
        // Only this phase resumes here; Failed waits for the user to press Try again.
        if (phase == UpdatePhase.NeedsPermission && canInstall()) start()
    }

    fun openInstallPermissionSettings(): Boolean {
        // Before Android O there is no per-app unknown-sources screen, and canInstall already
        // returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
        // A false result lets the screen add its fallback text about reaching the setting by hand.
        return try { context.startActivity(intent); true } catch (_: ActivityNotFoundException) { false }
    }

    /**
     * On O and later this reflects the user's per-app grant to install unknown apps.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * Downloads into fensavan-<versionCode>.apk. length() is 0 for a missing file, so a fresh
     * start takes the download path without a Range header.
     */
    private suspend fun download(update: AppUpdate): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(directory, "fensavan-${update.versionCode}.apk")
        // A file longer than expected cannot be a prefix of this update, so it is removed and
        // fetched from zero.
        if (apk.length() > update.sizeBytes) apk.delete()
        // A file of exactly sizeBytes skips the network and goes straight to verification.
        if (apk.length() < update.sizeBytes) {
            var downloaded = apk.length()
            phase = UpdatePhase.Downloading(downloaded.toFloat() / update.sizeBytes)
            val connection = URL(update.downloadUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Example: with 4,194,304 of 10,485,760 bytes on disk this sends Range: bytes=4194304-
            // and expects a 206 carrying the rest.
            if (downloaded > 0) connection.setRequestProperty("Range", "bytes=$downloaded-")
            try {
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    throw IllegalStateException("The server returned HTTP $status for the update.")
                }
                // A 200 reply carries the whole file, so the count resets and the stream below
                // opens without append, truncating the partial file.
                if (status != HttpURLConnection.HTTP_PARTIAL) downloaded = 0
                var reportedPercent = -1
                connection.inputStream.use { input ->
                    FileOutputStream(apk, downloaded > 0).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked on each chunk, so cancelling the job stops the copy within
                            // one 64 KiB read; bytes already written stay for a later resume.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Example: 5,242,880 of 10,485,760 bytes gives 50. The phase is
                            // replaced only when the whole percent changes, so the UI gets about a
                            // hundred updates, not one per chunk.
                            val percent = (downloaded * 100 / update.sizeBytes).toInt()
                            if (percent != reportedPercent) {
                                reportedPercent = percent
                                phase = UpdatePhase.Downloading(downloaded.toFloat() / update.sizeBytes)
                            }
                        }
                    }
                }
            } finally {
                // Runs on success, error or cancellation alike.
                connection.disconnect()
            }
        }
        phase = UpdatePhase.Verifying
        // Both checks run even for a cached file. sha256 returns lowercase hex and the comparison
        // is exact. A mismatch deletes the file so the next start downloads afresh instead of
        // resuming bad bytes.
        if (apk.length() != update.sizeBytes || sha256(apk) != update.sha256) {
            apk.delete()
            throw IllegalStateException("The download was incomplete or damaged. Try again.")
        }
        apk
    }

    /**
     * Without permission it stops at NeedsPermission and leaves the verified APK in the cache for
     * onResume. The install result arrives later in onInstallStatus, not as a return value.
     */
    private suspend fun install(apk: File) {
        if (!canInstall()) { phase = UpdatePhase.NeedsPermission; return }
        phase = UpdatePhase.Installing
        withContext(Dispatchers.IO) {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    // Ties the session to this package, so it can only install over this app.
                    setAppPackageName(context.packageName)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On S and later this lets the system skip the confirmation where it
                        // allows; otherwise the result is STATUS_PENDING_USER_ACTION, handled in
                        // onInstallStatus.
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                try {
                    // The exact length is declared before writing, and fsync flushes the bytes
                    // before commit.
                    session.openWrite("fensavan.apk", 0, apk.length()).use { output ->
                        apk.inputStream().use { input -> input.copyTo(output) }
                        session.fsync(output)
                    }
                } catch (error: Exception) {
                    // A failed copy drops the staged session and its data.
                    session.abandon()
                    // Rethrown so start reports it as Failed.
                    throw error
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // Mutable on S and later because the system fills the status extras into this
                    // intent before sending it; using sessionId as the request code gives each
                    // session its own PendingIntent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        Intent(statusAction).setPackage(context.packageName),
                        flags
                    ).intentSender
                )
            }
        }
    }

    private fun onInstallStatus(intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE and falls to the last branch, which
        // shows the installer's message if it has one.
        phase = when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // Success leaves the phase at Installing; the screen's text says the app closes to
            // finish.
            PackageInstaller.STATUS_SUCCESS -> UpdatePhase.Installing
            // The system wants the user to confirm. Its prompt is started with NEW_TASK because
            // context need not be an activity.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> try {
                val prompt = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_INTENT,
                    Intent::class.java
                ) ?: error("missing installer prompt")
                context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                UpdatePhase.Installing
            } catch (_: Exception) {
                UpdatePhase.Failed("This device could not open the system installer.")
            }
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                UpdatePhase.Failed("The update can't replace the installed app because it is signed differently. Uninstall Fensavan, then install it from the download page.")
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                UpdatePhase.Failed("The installation was cancelled. This update is required to keep using Fensavan.")
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                UpdatePhase.Failed("There is not enough storage to install the update. Free some space and try again.")
            else -> UpdatePhase.Failed(
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "The update could not be installed."
            )
        }
    }

    /**
     * Streams the file in 64 KiB chunks, so the whole APK is never held in memory.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so -1 gives ff and 10 gives 0a, 64
        // characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val KEY_REQUIRED = "required"
    }
}

/**
 * Holds only focus state and the settings-failure flag; the update and phase come from the caller,
 * and every action goes back through the callbacks.
 */
@Composable
fun UpdateRequiredScreen(
    update: AppUpdate,
    phase: UpdatePhase,
    tv: Boolean,
    onStart: () -> Unit,
    onOpenSettings: () -> Boolean,
    onExit: () -> Unit
) {
    val focusColor = if (tv) mint else Color(0xFF3E6D25)
    val titleColor = if (tv) Color.White else phoneInk
    val bodyColor = if (tv) muted else phoneMuted
    val primaryRequester = remember { FocusRequester() }
    var settingsFailed by remember { mutableStateOf(false) }
    // Ready and Failed both call onStart, and NeedsPermission opens settings. Downloading,
    // Verifying and Installing get no primary button.
    val (primaryText, primaryAction) = when (phase) {
        UpdatePhase.Ready -> "Download and install" to onStart
        UpdatePhase.NeedsPermission -> "Open settings" to {
            // Set on every press; true adds the could-not-open prefix to the permission text.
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
        // requestFocus can throw if the requester has no attached node; runCatching keeps that
        // from breaking the effect.
        if (primaryText != null) runCatching { primaryRequester.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (tv) ink else phoneCanvas),
        contentAlignment = Alignment.Center
    ) {
        // On TV the panel takes 62% of the width, at most 720 dp, with no outer margin; on phones
        // it spans the width inside a 16 dp margin. Scrolling keeps long notes reachable.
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
                    // Example: 10,485,760 bytes / 1,048,576 = 10.0, shown as 10.0 MB; the default
                    // locale picks the decimal mark.
                    val sizeMb = "%.1f".format(update.sizeBytes / 1_048_576.0)
                    Text("Download size: $sizeMb MB", color = bodyColor, fontSize = 13.sp)
                }
                is UpdatePhase.Downloading -> {
                    LinearProgressIndicator(
                        progress = { phase.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = focusColor
                    )
                    // Example: progress 0.507 shows 50%, because toInt truncates rather than
                    // rounds.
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
                    // The prefix appears after openInstallPermissionSettings returned false.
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
                // Both are checked so the compiler can smart-cast them; in the waiting phases they
                // are null together.
                if (primaryText != null && primaryAction != null) {
                    // Remembered inside the if, so the flag is dropped whenever the button leaves
                    // composition.
                    var primaryFocused by remember { mutableStateOf(false) }
                    // The white border marks focus on TV only; otherwise its width is 0.
                    Button(
                        onClick = primaryAction,
                        modifier = Modifier
                            .focusRequester(primaryRequester)
                            .onFocusChanged { primaryFocused = it.isFocused }
                            .border(
                                if (primaryFocused && tv) 3.dp else 0.dp,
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
                var exitFocused by remember { mutableStateOf(false) }
                // Shown in every phase, like the back handler, so the user can always leave.
                OutlinedButton(
                    onClick = onExit,
                    modifier = Modifier
                        .onFocusChanged { exitFocused = it.isFocused }
                        .border(
                            if (exitFocused && tv) 3.dp else 0.dp,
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
