/*
 * Compose UI tests, run under Robolectric, that work the account screen and the source dialogs
 * against a BackendServer plus local Xtream, portal, file and samba servers. The screens receive
 * state holders kept as test fields, so each test drives the UI and then reads or sets session,
 * error, loading, editing and showAdd directly. Backend effects are confirmed through
 * RemoteSyncClient, mostly by syncing the playlist list.
 */
package com.fensavan.tv

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fensavan.stubs.AndroidKeyStoreProvider
import com.fensavan.stubs.BackendServer
import com.fensavan.stubs.FileServer
import com.fensavan.stubs.StalkerPortal
import com.fensavan.stubs.XtreamServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account screen and the source dialogs against the backend, content and samba stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountSourcesTest {
    /**
     * Kept as a plain field so the rule chain below can put the activity registration outside it.
     */
    private val rule = createComposeRule()

    // The manifest holds only the app's own activity; the host the compose rule starts is made known here.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule starts its host activity, because the watcher is the outer
        // rule.
        override fun starting(description: Description) {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(rule)
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so every test gets its own backend, closed in
     * tearDown.
     */
    private val backend = BackendServer()
    private val session = mutableStateOf<RemoteSession?>(null)
    private val block = mutableStateOf<DeviceCheckStore.Block?>(null)
    private val showAccount = mutableStateOf(true)
    private val error = mutableStateOf<String?>(null)
    private val loading = mutableStateOf(false)
    private val editing = mutableStateOf<CatalogSource?>(null)
    private val showAdd = mutableStateOf(false)
    private lateinit var catalog: CatalogController

    @Before fun setUp() {
        AndroidKeyStoreProvider.install()
        System.setProperty("fensavan.server", backend.url)
        // Each test builds its catalog controller here and clears the catalog before starting.
        catalog = CatalogController(context, CoroutineScope(Dispatchers.IO))
        catalog.clear()
    }

    @After fun tearDown() {
        backend.close()
        System.clearProperty("fensavan.server")
    }

    /** The account screen as the app body shows it. */
    private fun accountScreen(isTelevision: Boolean) = rule.setContent {
        val scope = rememberCoroutineScope()
        // The sign-in callback sets loading before launching, so the screen shows progress at
        // once. signIn then writes session, error, showAccount and loading when the call returns.
        if (showAccount.value) AccountAccessScreen(isTelevision, loading.value, error.value, isTelevision, SignedInHandler(context, block, session, showAccount, error), {}) { server, email, password, create, consent ->
            loading.value = true
            scope.launch { signIn(server, email, password, create, context, block, session, showAccount, error, loading, consent) }
        }
    }

    /**
     * Registers at the backend and sets the session directly, skipping the account screen.
     */
    private fun signedIn(email: String) = RemoteSyncClient.register(backend.url, email, "secret-1", false).also { session.value = it }

    /**
     * Scrolls the field into view first, since a field below the fold of a scrolling form cannot
     * be typed into otherwise.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Backend and catalog work runs off the UI thread, so results are awaited for up to 30
     * seconds.
     */
    private fun await(what: () -> Boolean) = rule.waitUntil(30_000, what)

    /**
     * The backend's playlist list as sync returns it.
     */
    private fun playlists() = RemoteSyncClient.sync(session.value!!, context)

    @Test fun accountScreenCreatesTheAccountSignsInAndShowsAWrongPassword() {
        accountScreen(isTelevision = false)
        type("Email", "ann@example.com")
        type("Password", "secret-1")
        rule.onNodeWithText("Create a new account").performClick()
        rule.onNodeWithText("Create account").performClick()
        await { session.value != null }
        assertEquals("ann@example.com", session.value!!.email)
        assertEquals("ann@example.com", SecureSessionStore.load(context)?.email)
        // The Email field is gone because a successful sign-in hides the account screen.
        rule.onNodeWithText("Email").assertDoesNotExist()

        // Reopens the screen to check the wrong-password path.
        showAccount.value = true
        type("Email", "ann@example.com")
        type("Password", "wrong")
        rule.onNodeWithText("Sign in").performClick()
        await { error.value != null }
        rule.onNodeWithText("Wrong email or password.").assertExists()
        // A failed sign-in leaves the account screen shown.
        assertEquals(true, showAccount.value)
    }

    @Test fun tvQrPanelSignsInOnceTheCodeIsApproved() {
        RemoteSyncClient.register(backend.url, "tv@example.com", "secret-1", false)
        accountScreen(isTelevision = true)
        // Matches text of four word characters, a dash and four more, and rejects any text that
        // contains '·'.
        val code = SemanticsMatcher("a user code") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\w{4}-\\w{4}").matches(it.text) && '·' !in it.text } == true
        }
        await { rule.onAllNodes(code).fetchSemanticsNodes().isNotEmpty() }
        val userCode = rule.onNode(code).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertNull(session.value)
        // Approving the user code at the backend makes the TV screen set the session without
        // further input.
        backend.approve(userCode, "tv@example.com")
        await { session.value != null }
        assertEquals("tv@example.com", session.value!!.email)
    }

    /** The source dialogs as the app content shows them; [onRefresh] refreshes the catalog. */
    private fun sourceDialogs() = rule.setContent {
        // The guide controller is remembered so recomposition keeps one instance. The refresh
        // callback launches a catalog refresh limited to the given source id, off the composition.
        SourceDialogs(catalog, remember { EpgController(CoroutineScope(Dispatchers.Main), GuideDatabase.get(context), catalog) }, session, block, showAccount, error, loading, editing, mutableStateOf(false), showAdd) { id ->
            CoroutineScope(Dispatchers.IO).launch { catalog.refresh(session.value!!, full = false, onlySourceId = id) }
        }
    }

    /**
     * Opens the add dialog, picks the kind and fills its fields, and checks that Add playlist
     * stays disabled until a name is typed. Then it submits the new source.
     */
    private fun add(kind: String, name: String, vararg fields: Pair<String, String>) {
        showAdd.value = true
        rule.onNodeWithText(kind).performClick()
        fields.forEach { (label, text) -> type(label, text) }
        rule.onNodeWithText("Add playlist").assertIsNotEnabled()
        type("Name", name)
        rule.onNodeWithText("Add playlist").performClick()
        // An earlier add's refresh may load the new source before this dialog has closed, and a
        // refresh asked for while one runs returns at once, so the next add waits for this one's.
        await { rule.onAllNodesWithText("Add playlist").fetchSemanticsNodes().isEmpty() && catalog.summaries.any { it.source.name == name && it.channelCount > 0 } && !catalog.syncing }
    }

    @Test fun eachSourceKindIsSavedAndLoadsIntoTheCatalog() {
        signedIn("src@example.com")
        // Starts a samba server through the script; the last line of its output is the port it
        // listens on.
        val samba = ProcessBuilder("bash", "stubs/smb/start.sh").redirectErrorStream(true).start()
        // check fails the test with the script output if the script exits with a non-zero code.
        val port = samba.inputStream.bufferedReader().readText().trim().also { check(samba.waitFor() == 0) { it } }.lines().last()
        try {
            XtreamServer().use { xtream -> StalkerPortal().use { portal -> FileServer(File("stubs/data")).use { files ->
                sourceDialogs()
                add("Stalker Portal", "Portal", "Portal URL" to portal.portalUrl, "MAC address" to "00:1A:79:00:00:01")
                add("M3U", "Playlist", "Playlist URL" to "${files.url}/m3u/playlist.m3u")
                add("Xtream Codes", "Xtream", "Server URL" to xtream.url, "Username" to "user", "Password" to "pass")
                add("Web folder", "Web", "Folder URL" to "${files.url}/web/media/")
                add("Network share", "Share", "Share address (smb://server/share)" to "smb://127.0.0.1:$port/share", "Username" to "fensavan", "Password" to "fensavan-pass")
            } } }
        } finally {
            // The samba daemon is stopped through its pid file even if an add fails.
            File("/tmp/fensavan-smb/run/smbd.pid").takeIf { it.exists() }?.let { ProcessBuilder("kill", it.readText().trim()).start().waitFor() }
        }
        // The backend keeps sources in the order they were added, one per kind.
        assertEquals(listOf("stalker", "m3u", "xtream", "folder", "smb"), playlists().map { it.sourceType })
    }

    @Test fun editingASourceRenamesItAtTheBackendAndDeletingRemovesIt() {
        signedIn("edit@example.com")
        FileServer(File("stubs/data")).use { files ->
            RemoteSyncClient.addPlaylist(session.value!!, "Old", "m3u", JSONObject().put("url", "${files.url}/m3u/playlist.m3u"), context)
            runBlocking { catalog.refresh(session.value!!) }
            sourceDialogs()
            // Setting editing opens the edit dialog for the only source.
            editing.value = catalog.sources.single()
            rule.onNodeWithText("Name").performTextReplacement("New")
            rule.onNodeWithText("Save").performClick()
            // The rename reaches the catalog first, and then the backend's list shows the new
            // name.
            await { catalog.sources.map { it.name } == listOf("New") }
            assertEquals(listOf("New"), playlists().map { it.name })
            editing.value = catalog.sources.single()
            rule.onNodeWithText("Delete").performClick()
            await { catalog.sources.isEmpty() }
            assertEquals(emptyList<RemotePlaylist>(), playlists())
        }
    }

    /**
     * Deleting the account from the dialogs clears the session and the stored session and closes
     * the add dialog. The backend then refuses sign-in with the old credentials.
     */
    @Test fun deletingTheAccountSignsOut() {
        SecureSessionStore.save(context, signedIn("gone@example.com"))
        // The add dialog must be open, since the Account entry is reached from it.
        showAdd.value = true
        sourceDialogs()
        rule.onNodeWithText("Account").performClick()
        type("Password to delete the account", "secret-1")
        rule.onNodeWithText("Delete account").performScrollTo().performClick()
        await { session.value == null }
        assertNull(SecureSessionStore.load(context))
        assertEquals(false, showAdd.value)
        assertTrue(runCatching { RemoteSyncClient.signIn(backend.url, "gone@example.com", "secret-1", false) }.isFailure)
    }
}
