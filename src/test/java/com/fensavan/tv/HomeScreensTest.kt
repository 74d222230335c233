/*
 * Renders TelevisionHomeScreen and PhoneHomeScreen directly in a Compose host activity. The
 * catalog under them is filled before each test from a playlist file, an Xtream account and a
 * playlist address whose file is never written. The Home composable below holds the section,
 * group, search and source choices the way the app root does and calls catalog.reload whenever one
 * changes. Clicks in the screens therefore flow back through its callbacks into a new load. Tests
 * wait on visible text because items load on an IO scope and guides on the main scope.
 */
package com.fensavan.tv

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fensavan.stubs.AndroidKeyStoreProvider
import com.fensavan.stubs.BackendServer
import com.fensavan.stubs.FileServer
import com.fensavan.stubs.StalkerPortal
import com.fensavan.stubs.XtreamServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV and phone home screens over a catalog the backend, Xtream and file stand-ins fill. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp")
class HomeScreensTest {
    /**
     * This is not a rule on its own; the chain below wraps it so that the activity registration
     * runs first.
     */
    private val compose = createComposeRule()

    // The manifest holds only the app's own activity; the host the compose rule starts is made known here.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule launches its ComponentActivity host, which Robolectric
        // cannot start unless the package manager knows it.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val backend = BackendServer()
    private val xtream = XtreamServer()
    private val portal = StalkerPortal()
    private val folder: File = Files.createTempDirectory("home").toFile()
    private val files = FileServer(folder)
    private lateinit var session: RemoteSession
    private lateinit var catalog: CatalogController

    @Before fun load() {
        AndroidKeyStoreProvider.install()
        // Set before register below, which reads the server address through ServerConfig.url.
        System.setProperty("fensavan.server", backend.url)
        File(folder, "playlist.m3u").writeText(File("stubs/data/m3u/playlist.m3u").readText()
            .replace("GUIDE_URL", "${xtream.url}/xmltv.php?username=user&password=pass"))
        session = RemoteSyncClient.register(ServerConfig.url, "home@example.com", "secret-pass", false)
        RemoteSyncClient.addPlaylist(session, "Playlist", "m3u", JSONObject().put("url", "${files.url}/playlist.m3u"), context)
        RemoteSyncClient.addPlaylist(session, "Xtream", "xtream",
            JSONObject().put("serverUrl", xtream.url).put("username", "user").put("password", "pass"), context)
        // gone.m3u is never written, so this source fails on refresh;
        // sourcesPanelShowsAFailedSourcesError relies on that.
        RemoteSyncClient.addPlaylist(session, "Broken", "m3u", JSONObject().put("url", "${files.url}/gone.m3u"), context)
        catalog = CatalogController(context, CoroutineScope(Dispatchers.IO))
        catalog.clear()
        // The whole refresh finishes before any screen is composed.
        runBlocking { catalog.refresh(session) }
    }

    @After fun stop() {
        // Cleared so the address does not carry over into other test classes.
        System.clearProperty("fensavan.server")
        backend.close(); xtream.close(); portal.close(); files.close()
    }

    /** The home screen with its state held and the list reloaded on each change, as the app root does. */
    @Composable
    private fun Home(tv: Boolean) {
        // Each choice is remembered, so it survives recomposition.
        val section = remember { mutableStateOf("Live TV") }
        val category = remember { mutableStateOf(ALL_GROUPS) }
        val query = remember { mutableStateOf("") }
        val showSources = remember { mutableStateOf(false) }
        val showGroups = remember { mutableStateOf(false) }
        val chosen = remember { mutableStateOf(emptySet<String>()) }
        val epg = remember { EpgController(CoroutineScope(Dispatchers.Main), GuideDatabase.get(context), catalog) }
        // Keyed on all four choices, so changing any of them cancels the running effect and starts
        // a new reload.
        LaunchedEffect(section.value, chosen.value, category.value, query.value) {
            catalog.reload(section.value, chosen.value, category.value, query.value, CatalogUserState())
        }
        // ALL_GROUPS leads the group list, ahead of the catalog's own groups.
        val categories = listOf(ALL_GROUPS) + catalog.groups
        // Switching section closes both panels and resets the group and the search, while the
        // chosen sources stay.
        val onSection = { value: String -> section.value = value; showSources.value = false; showGroups.value = false; category.value = ALL_GROUPS; query.value = "" }
        // Null clears the choice back to every source, an id already chosen is removed and a new
        // one is added; either way the group resets.
        val onToggleSource = { id: String? ->
            chosen.value = when { id == null -> emptySet(); id in chosen.value -> chosen.value - id; else -> chosen.value + id }
            showGroups.value = false; category.value = ALL_GROUPS
        }
        val onCategory = { value: String -> category.value = value; showGroups.value = false }
        val shelf: suspend (String) -> List<Channel> = { catalog.shelf(it) }
        val sections = listOf("Live TV", "Movies", "Series", "Media")
        // Arguments the tests do not use are passed as null, false or empty lambdas.
        if (tv) TelevisionHomeScreen(
            null, null, false, catalog.items, catalog.summaries, section.value, sections, showSources.value, showGroups.value,
            chosen.value, categories, category.value, query.value, { query.value = it }, { false }, {}, catalog.message,
            catalog.progress, catalog.loads, {}, catalog.browseHint, { epg.nowAndNext(it) },
            { epg.version; epg.schedule(it) }, { epg.request(it) }, System.currentTimeMillis(), catalog.plan, {},
            catalog.loadingItems, catalog.endReached, remember { VodDetailsController(CoroutineScope(Dispatchers.Main), catalog) },
            shelf, catalog.syncing, {}, { catalog.loadMore() }, onSection, { showSources.value = true }, { showGroups.value = !showGroups.value },
            onToggleSource, onCategory, {}, {}, {},
        ) else PhoneHomeScreen(
            null, catalog.items, catalog.summaries, section.value, sections, showSources.value, showGroups.value,
            chosen.value, categories, category.value, query.value, { query.value = it }, { false }, {}, catalog.message,
            catalog.progress, catalog.loads, {}, catalog.browseHint, { epg.nowAndNext(it) }, { epg.request(it) },
            System.currentTimeMillis(), catalog.plan, {}, catalog.loadingItems, catalog.endReached, shelf, { catalog.loadMore() },
            catalog.syncing, {}, { catalog.loadMore() }, onSection, { showSources.value = true }, { showGroups.value = !showGroups.value },
            onToggleSource, onCategory, {}, {},
        )
    }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun tvGroupShowsItsChannelsInTheGuideWithProgrammes() {
        compose.setContent { Home(tv = true) }
        // World Report shows once the live list has loaded.
        waitFor("World Report")
        compose.onNodeWithText("Groups").performClick()
        compose.onNodeWithText("Sport").performClick()
        // Choosing the Sport group shows its channel with a guide programme, and channels outside
        // the group leave.
        waitFor("Cup Final")
        compose.onNodeWithText("Match Day").assertExists()
        compose.onNodeWithText("World Report").assertDoesNotExist()
    }

    @Test fun phoneShelvesLoadAndAGroupOpensItsGrid() {
        compose.setContent { Home(tv = false) }
        waitFor("World Report")
        // Movies first shows shelves that mix the playlist's Long Road (2019) with Xtream's films.
        compose.onNodeWithText("Movies").performClick()
        waitFor("Quiet Harbour")
        compose.onNodeWithText("Long Road (2019)").assertExists()
        compose.onNodeWithText("Xtream · Drama").performClick()
        // The list empties on every reload, so what shows next is the group's own grid.
        waitFor("Quiet Harbour")
        compose.onNodeWithText("Long Road").assertExists()
        compose.onNodeWithText("Long Road (2019)").assertDoesNotExist()
    }

    @Test fun searchNarrowsTheList() {
        compose.setContent { Home(tv = false) }
        waitFor("Match Day")
        compose.onNode(hasSetTextAction()).performTextInput("world")
        waitFor("World Report")
        // Both sources carry World Report, so the search shows it twice and nothing else.
        compose.onAllNodesWithText("World Report").assertCountEquals(2)
        compose.onAllNodesWithText("Match Day").assertCountEquals(0)
        compose.onAllNodesWithText("Daily News HD").assertCountEquals(0)
    }

    @Test fun aStalkerChannelsLogoIsAskedWithThePortalsHeaders() {
        // Only this test adds a portal and refreshes again.
        RemoteSyncClient.addPlaylist(session, "Portal", "stalker",
            JSONObject().put("portalUrl", portal.portalUrl).put("macAddress", "00:1A:79:00:00:01"), context)
        runBlocking { catalog.refresh(session) }
        compose.setContent { Home(tv = false) }
        compose.onNode(hasSetTextAction()).performTextInput("portal news")
        waitFor("Portal News")
        // The server's threads fill requests, so it is read under its lock. The wait ends once a
        // logo request has arrived with the portal's cookie carrying the MAC.
        compose.waitUntil(20_000) {
            synchronized(portal.requests) { portal.requests.any { (path, headers) -> "/misc/logos/" in path && headers.getFirst("Cookie") == "mac=00:1A:79:00:00:01; stb_lang=en; timezone=UTC" } }
        }
    }

    @Test fun choosingASourceNarrowsWhatShows() {
        compose.setContent { Home(tv = true) }
        waitFor("Match Day")
        compose.onNodeWithText("Sources").performClick()
        compose.onNodeWithText("Playlist").performClick()
        // Choosing Live TV again closes the sources panel, and the chosen source stays.
        compose.onNodeWithText("Live TV").performClick()
        waitFor("World Report")
        // Only the playlist's copy of World Report shows, and Match Day, which only Xtream has, is
        // gone.
        compose.onAllNodesWithText("World Report").assertCountEquals(1)
        compose.onAllNodesWithText("Match Day").assertCountEquals(0)
    }

    @Test fun sourcesPanelShowsAFailedSourcesError() {
        compose.setContent { Home(tv = false) }
        // The Broken source's failure shows the banner at once, since the refresh already finished
        // in load.
        compose.onNodeWithText("Some sources could not be loaded", substring = true).assertExists()
        compose.onNodeWithText("Sources").performClick()
        val broken = catalog.summaries.single { it.source.name == "Broken" }.source.id
        // The panel shows the failure text recorded for the Broken source.
        compose.onNodeWithText(catalog.loads.getValue(broken).failure!!).assertExists()
        compose.onNodeWithText("Xtream").assertExists()
    }
}
