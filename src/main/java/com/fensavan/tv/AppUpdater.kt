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

class AppUpdater(private val context: Context, private val scope: CoroutineScope) {
    private val preferences = context.getSharedPreferences("fensavan_updates", Context.MODE_PRIVATE)
    private val statusAction = "${context.packageName}.UPDATE_INSTALL_STATUS"
    private var job: Job? = null

    /**
     * The cached value lets a required update survive a restart even when the first check fails.
     */
    var required by mutableStateOf(cachedRequirement())
        private set
    var phase: UpdatePhase by mutableStateOf(UpdatePhase.Ready)
        private set

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) = onInstallStatus(intent)
    }

    init {
        ContextCompat.registerReceiver(
            context,
            statusReceiver,
            IntentFilter(statusAction),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Drop downloads that are not newer than this build (version code 33).
        File(context.cacheDir, "updates").listFiles()?.forEach { apk ->
            val code = apk.name.removePrefix("fensavan-").removeSuffix(".apk").toIntOrNull()
            // Files whose names do not parse to a version code are deleted as well.
            if (code == null || code <= 33) apk.delete()
        }
    }

    fun dispose() {
        context.unregisterReceiver(statusReceiver)
        job?.cancel()
    }

    // The requirement saved by the last check, if it is still newer than this build.
    private fun cachedRequirement(): AppUpdate? =
        preferences.getString(KEY_REQUIRED, null)
            ?.let { runCatching { AppUpdate.fromJson(JSONObject(it)) }.getOrNull() }
            ?.takeIf { it.versionCode > 33 }

    suspend fun check(apiBase: String) {
        val root = try {
            withContext(Dispatchers.IO) {
                RemoteSyncClient.requestJson("${apiBase}/app/latest?versionCode=33", "GET", null)
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so a cancelled check is not treated as a network failure.
            throw exception
        } catch (exception: Exception) {
            return // a failed check keeps the last saved requirement
        }
        val update = root.optJSONObject("latest")
            ?.takeIf { root.optBoolean("updateRequired") }
            ?.let { AppUpdate.fromJson(it, apiBase) }
        if (update == null) preferences.edit().remove(KEY_REQUIRED).apply()
        else preferences.edit().putString(KEY_REQUIRED, update.toJson().toString()).apply()
        // Running work is cancelled only when the required version changes. A repeat check for the
        // same version keeps any download in progress.
        if (update?.versionCode != required?.versionCode) {
            job?.cancel()
            phase = UpdatePhase.Ready
        }
        required = update
    }

    fun start() {
        val update = required ?: return
        // Calls are ignored while a download or install is still running.
        if (job?.isActive == true) return
        job = scope.launch {
            try {
                val apk = download(update)
                install(apk)
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so cancelling the job is never shown as a Failed phase.
                throw exception
            } catch (exception: Exception) {
                phase = UpdatePhase.Failed(exception.message ?: "The update could not be downloaded. Try again.")
            }
        }
    }

    // Continues an update that was waiting for the install permission.
    fun onResume() {
        // start() runs again here. The verified file is already complete, so download skips to
        // verification and then installs.
        if (phase == UpdatePhase.NeedsPermission && canInstall()) start()
    }

    fun openInstallPermissionSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
        // A false result means no settings screen could be opened.
        return try { context.startActivity(intent); true } catch (_: ActivityNotFoundException) { false }
    }

    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    private suspend fun download(update: AppUpdate): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(directory, "fensavan-${update.versionCode}.apk")
        // A cached file longer than the expected size cannot be a partial copy of this version, so
        // it is discarded. An equal length skips the download and goes straight to verification.
        if (apk.length() > update.sizeBytes) apk.delete()
        if (apk.length() < update.sizeBytes) {
            var downloaded = apk.length()
            phase = UpdatePhase.Downloading(downloaded.toFloat() / update.sizeBytes)
            val connection = URL(update.downloadUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (downloaded > 0) connection.setRequestProperty("Range", "bytes=$downloaded-")
            try {
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    throw IllegalStateException("The server returned HTTP $status for the update.")
                }
                // The server ignored the Range header and sent the whole file. Resetting to zero
                // makes the stream below overwrite the partial file instead of appending to it.
                if (status != HttpURLConnection.HTTP_PARTIAL) downloaded = 0
                var reportedPercent = -1
                connection.inputStream.use { input ->
                    FileOutputStream(apk, downloaded > 0).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Phase is updated only when the whole percent changes, not on every
                            // 64 KiB read. For example, with sizeBytes 50,000,000, 512,000 bytes
                            // gives 1.
                            val percent = (downloaded * 100 / update.sizeBytes).toInt()
                            if (percent != reportedPercent) {
                                reportedPercent = percent
                                phase = UpdatePhase.Downloading(downloaded.toFloat() / update.sizeBytes)
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
        phase = UpdatePhase.Verifying
        // A size or hash mismatch deletes the file, so the next attempt downloads from byte zero
        // instead of resuming onto bad data.
        if (apk.length() != update.sizeBytes || sha256(apk) != update.sha256) {
            apk.delete()
            throw IllegalStateException("The download was incomplete or damaged. Try again.")
        }
        apk
    }

    private suspend fun install(apk: File) {
        // This ends without failing. onResume picks it up once the user grants the permission.
        if (!canInstall()) { phase = UpdatePhase.NeedsPermission; return }
        phase = UpdatePhase.Installing
        withContext(Dispatchers.IO) {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    setAppPackageName(context.packageName)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                }
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("fensavan.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { input -> input.copyTo(output) }
                    session.fsync(output)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // The installer adds the status extras to this intent, which a PendingIntent
                    // can only receive when it is mutable.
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
        // A missing status is read as a failure and falls through to the generic message.
        phase = when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> UpdatePhase.Installing
            PackageInstaller.STATUS_PENDING_USER_ACTION -> try {
                val prompt = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_INTENT,
                    Intent::class.java
                ) ?: error("missing installer prompt")
                // The context need not be an Activity, so the prompt needs a new task to start.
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
        // The result is lowercase hex, and it is compared with update.sha256 as a case-sensitive
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val KEY_REQUIRED = "required"
    }
}
