package com.fensavan.tv

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import com.fensavan.stubs.AndroidKeyStoreProvider
import com.fensavan.stubs.BackendServer
import com.fensavan.stubs.FileServer
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * What the app runs against here: the backend stand-in, which ServerConfig's `fensavan.server`
 * points at, and a file server holding an M3U playlist (three live channels, a movie) with its guide. [setUp]
 * gets the test's name and runs before MainActivity starts; by default it signs in.
 */
class Stage(private val setUp: Stage.(String) -> Unit = { signIn() }) : TestRule {
    val backend = BackendServer()
    private val root: File = Files.createTempDirectory("stage").toFile()
    val files = FileServer(root)
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var session: RemoteSession

    /** News One's one programme in the playlist's XMLTV guide: from two hours before this hour, for six hours. */
    val programme = (System.currentTimeMillis() / 3_600_000 * 3_600_000 - 7_200_000).let { it to it + 21_600_000 }

    init {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        File(root, "guide.xml").writeText("<tv><channel id=\"n1\"><display-name>News One</display-name></channel>" +
            "<programme start=\"${format.format(Date(programme.first))}\" stop=\"${format.format(Date(programme.second))}\" channel=\"n1\">" +
            "<title>Morning Show</title></programme></tv>")
        File(root, "list.m3u").writeText(
            "#EXTM3U url-tvg=\"${files.url}/guide.xml\"\n" + listOf("News One" to "News", "News Two" to "News", "Sport Three" to "Sport").joinToString("") { (title, group) ->
                "#EXTINF:-1 group-title=\"$group\",$title\n${files.url}/live/${title.replace(' ', '-')}.ts\n"
            } + "#EXTINF:-1 group-title=\"Films\",Night Walk\n${files.url}/movie/night-walk.mp4\n",
        )
    }

    /** An account holding the playlist, signed in on this device. */
    fun signIn() {
        session = RemoteSyncClient.register(backend.url, "viewer@example.com", "secret-pass", false)
        RemoteSyncClient.addPlaylist(session, "Home", "m3u", JSONObject().put("url", "${files.url}/list.m3u"), context)
        SecureSessionStore.save(context, session)
    }

    /** The device is a television (leanback, with picture-in-picture), so MainActivity picks the TV layout. */
    fun television() = listOf(PackageManager.FEATURE_LEANBACK, PackageManager.FEATURE_PICTURE_IN_PICTURE)
        .forEach { shadowOf(context.packageManager).setSystemFeature(it, true) }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            AndroidKeyStoreProvider.install()
            // The catalog database is one instance per process, so earlier tests' rows go first.
            CatalogDatabase.get(context).clearAll()
            System.setProperty("fensavan.server", backend.url)
            try {
                setUp(description.methodName)
                base.evaluate()
            } finally {
                System.clearProperty("fensavan.server")
                backend.close()
                files.close()
            }
        }
    }
}

/** Every text on screen, dialogs included, one per line. */
fun SemanticsNodeInteractionsProvider.screenText(): String {
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).joinToString("\n")
}

/** Draws the activity's window into [path] as a PNG. */
fun Activity.screenshot(path: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
