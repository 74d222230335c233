/*
 * Renders small Compose pieces shared by screens, the guide's time-zone picker rows and the phone
 * VOD shelves, through createComposeRule under Robolectric. The zone test clicks rows and reads
 * GuideTime back, both from memory and after loading it again from storage. The shelf tests give
 * PhoneVodShelvesShelfContent a shared state map and a loadShelf that counts or suspends, then
 * check when it is called and what is shown.
 */
package com.fensavan.tv

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.TimeZone
import kotlinx.coroutines.awaitCancellation

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharedPiecesTest {
    private val compose = createComposeRule()

    // The manifest holds only the app's own activity; the host the compose rule starts is made known here.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule launches its host activity, because the rule chain wraps
        // the compose rule inside this watcher.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test fun pickingAZoneSavesItClosesThePickerAndAutomaticClearsIt() {
        val zones = listOf(TimeZone.getTimeZone("Asia/Tokyo"), TimeZone.getTimeZone("America/New_York"))
        val picking = mutableStateOf(true)
        compose.setContent {
            val context = LocalContext.current
            val focus = remember { FocusRequester() }
            // No zone is selected at the start.
            val selected: String? = null
            LazyColumn {
                // Each item factory returns a LazyItemScope function, invoked here with the scope;
                // the zone rows also take the row index.
                item { GuideZoneAutomaticItem(selected, focus, context, picking)(this) }
                items(zones.size) { GuideZoneItem(zones, selected, focus, context, picking)(this, it) }
            }
        }
        // The row shows the zone id with a space for the underscore, while the saved id keeps the
        // underscore.
        compose.onNodeWithText("America/New York", substring = true).performClick()
        assertEquals("America/New_York", GuideTime.zone.id)
        assertFalse(picking.value)
        // Loading again from storage gives the same zone, so the pick was saved, not only held in
        // memory.
        GuideTime.load(ApplicationProvider.getApplicationContext())
        assertEquals("America/New_York", GuideTime.zone.id)

        picking.value = true
        compose.onNodeWithText("Automatic", substring = true).performClick()
        // Automatic gives back the device's default zone.
        assertEquals(TimeZone.getDefault().id, GuideTime.zone.id)
        assertFalse(picking.value)
    }

    @Test fun eachShelfLoadsOnceAndAnEmptyShelfIsHidden() {
        val calls = mutableListOf<String>()
        val shelves = mutableStateMapOf<String, List<Channel>?>()
        // Drama loads one movie and Empty loads none.
        val content = PhoneVodShelvesShelfContent(
            items = listOf("Drama", "Empty"), stateKey = "movies", shelves = shelves,
            loadShelf = { group -> calls += group; if (group == "Drama") listOf(Channel("Heat", section = "Movies")) else emptyList() },
            onOpenGroup = {}, isFavorite = { false }, onOpen = {}, onToggleFavorite = {},
        )
        compose.setContent { LazyColumn { items(2) { content(this, it) } } }
        compose.waitForIdle()
        compose.onNodeWithText("Drama").assertExists()
        compose.onNodeWithText("Heat").assertExists()
        // A shelf whose load returns nothing shows no title.
        compose.onNodeWithText("Empty").assertDoesNotExist()
        // Sorted because the two shelves may load in either order; each group is loaded exactly
        // once.
        assertEquals(listOf("Drama", "Empty"), calls.sorted())
    }

    @Test fun aShelfLeftWhileLoadingLoadsAgainWhenItShows() {
        val shelves = mutableStateMapOf<String, List<Channel>?>()
        val shown = mutableStateOf(true)
        var calls = 0
        // The first load suspends until it is cancelled, so that shelf never finishes; later loads
        // return a movie.
        val content = PhoneVodShelvesShelfContent(
            items = listOf("Drama"), stateKey = "movies", shelves = shelves,
            loadShelf = { calls++; if (calls == 1) awaitCancellation() else listOf(Channel("Heat", section = "Movies")) },
            onOpenGroup = {}, isFavorite = { false }, onOpen = {}, onToggleFavorite = {},
        )
        compose.setContent { if (shown.value) LazyColumn { items(1) { content(this, it) } } }
        compose.waitForIdle()
        // Removing the list cancels the pending load.
        shown.value = false
        compose.waitForIdle()
        // Showing the list again starts a second load, which now returns.
        shown.value = true
        compose.waitForIdle()
        // The movie shows, so the cancelled load left nothing behind that would stop a fresh one.
        compose.onNodeWithText("Heat").assertExists()
    }
}
