/*
 * Drives MainActivity end to end under Robolectric on a phone-sized screen unless a test sets its
 * own qualifiers, waiting on visible text rather than on fixed delays. The Stage rule, ordered
 * before the activity rule, receives each test's method name and prepares the account and backend
 * from it before MainActivity starts, so a test's name decides its setup. Tests then click through
 * the screens and change the backend's state mid-test through stage.backend. They trigger the
 * app's resume-time sync by stepping the activity's lifecycle back to STARTED and forward to
 * RESUMED.
 */
package com.fensavan.tv

import android.content.Intent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The jobs through the app from MainActivity, against the stand-ins of [Stage]. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * The lambda is called with the running test's method name. The first-start test stays signed
     * out, the update test sets a minimum version code of 34 and also stays signed out, and every
     * other test signs in. Renaming a test therefore changes what it starts with.
     */
    @get:Rule(order = 0) val stage = Stage { test ->
        when (test) {
            "firstStartShowsTheAccountScreen" -> Unit
            "aRequiredUpdateShowsItsScreen" -> backend.minimumVersionCode = 34
            else -> signIn()
        }
        // This is a prefix match, so both device-limit tests start with a limit of 0 and signing
        // in lands on the blocked screen.
        if (test.startsWith("theDeviceLimit")) backend.deviceLimit = 0
        // Names beginning with tv also switch to television mode, on top of the signed-in setup
        // above.
        if (test.startsWith("tv")) television()
    }
    /**
     * Order 1 makes the activity start only after the stage above has prepared everything.
     */
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree until some node's text equals this string; waitUntil throws once
     * the 20 seconds run out.
     */
    private fun waitFor(text: String) =
        app.waitUntil(20_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun firstStartShowsTheAccountScreen() = waitFor("FENSAVAN / ACCOUNT")

    @Test fun signedInTheHomeScreenListsTheSourcesChannels() {
        waitFor("News One")
        app.onNodeWithText("Sport Three").assertExists()
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun tvLiveChannelPlaysInThePreviewThenFullScreenZapsAndFloats() {
        waitFor("News One")
        app.onNodeWithText("News One").performClick()
        // The first click plays the channel in the preview, and the numbered label appears while
        // the list around it, with Sport Three, stays on screen.
        waitFor("1  News One")
        app.onNodeWithText("Sport Three").assertExists()
        // A second click on the same channel goes full screen, so the list's other entries leave
        // the tree.
        app.onNodeWithText("News One").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("Sport Three").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("1  News One").assertExists()
        // Down on the remote zaps to the next channel, number 2.
        app.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        waitFor("2  News Two")
        // The Menu key is expected to put the activity into picture-in-picture.
        app.onRoot().performKeyInput { pressKey(Key.Menu) }
        app.waitUntil(10_000) { app.activity.isInPictureInPictureMode }
    }

    @Test fun aLockedSectionOpensGetPremiumAndPlaysOncePaid() {
        waitFor("News One")
        // Movies is locked on the free plan, so Play on one of its items leads to the premium
        // screen instead of playback.
        app.onNodeWithText("Movies").performClick()
        waitFor("Night Walk")
        app.onNodeWithText("Night Walk").performClick()
        waitFor("\u25b6 Play")
        app.onNodeWithText("\u25b6 Play").performClick()
        waitFor("FENSAVAN / PREMIUM")
        // These two clicks return from the premium screen and then from the item details to the
        // list, before the plan changes.
        app.onNodeWithText("Back to browsing").performClick()
        app.onNodeWithText("Back").performClick()
        // Marking the account paid on the backend changes nothing in the app until it syncs.
        stage.backend.paid = true
        // Coming back to the app syncs the plan.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The free-plan upgrade label going away shows that the synced plan has arrived.
        app.waitUntil(20_000) { app.onAllNodesWithText("Free plan \u00b7 Upgrade").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Night Walk").performClick()
        waitFor("\u25b6 Play")
        app.onNodeWithText("\u25b6 Play").performClick()
        // This time Play leads to playback: the Play button leaves, no premium screen appears and
        // the title is still shown.
        app.waitUntil(10_000) { app.onAllNodesWithText("\u25b6 Play").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("FENSAVAN / PREMIUM").assertDoesNotExist()
        app.onNodeWithText("Night Walk").assertExists()
    }

    @Test fun theDeviceLimitShowsTheBlockedScreenWhoseSignOutOpensTheAccountScreen() {
        // Sign-out on the blocked screen must return to the account screen.
        waitFor("FENSAVAN / THIS DEVICE")
        app.onNodeWithText("Sign out").performClick()
        waitFor("FENSAVAN / ACCOUNT")
    }

    @Test fun theDeviceLimitLiftsOnRetryAndItsMessageGoes() {
        waitFor("FENSAVAN / THIS DEVICE")
        // Raising the limit to 1 on the backend lets the retry through, and the old already-used
        // message must not linger.
        stage.backend.deviceLimit = 1
        app.onNodeWithText("Try again").performClick()
        waitFor("News One")
        app.onNodeWithText("already used", substring = true).assertDoesNotExist()
    }

    @Test fun aRequiredUpdateShowsItsScreen() = waitFor("FENSAVAN / UPDATE")

    @Test fun theOpenItemIntentOpensTheItem() {
        waitFor("News One")
        // Looks up the stored row for the movie so its launcher handle can be built; single()
        // fails unless exactly one row matches.
        val movie = CatalogDatabase.get(app.activity).page("Movies", emptySet(), null, "Night Walk", 1, 0).single()
        val intent = Intent(LauncherProvider.OPEN_ACTION)
            .putExtra(LauncherProvider.HANDLE, LauncherProvider.handle(movie))
            .putExtra(LauncherProvider.EXTRA_SECTION, "Movies")
            .putExtra(LauncherProvider.EXTRA_TITLE, "Night Walk")
        // Delivers the intent to the already running activity on the UI thread as a new intent.
        // The item's details, with their Play button, are expected to open.
        app.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent) }
        waitFor("\u25b6 Play")
    }

    @Test fun aFavouriteFromAnotherDeviceShowsAfterComingBackToTheApp() {
        waitFor("News One")
        val news = CatalogDatabase.get(app.activity).page("Live TV", emptySet(), null, "News One", 1, 0).single()
        // This is a favourite change as another install, phone, would send it, with since 0. It is
        // posted straight to the backend's library endpoint under the test's access token.
        val add = JSONObject().put("installId", "phone").put("since", 0)
            .put("changes", JSONArray().put(LibraryJson.write(LibraryChange("favorite", key(news), 1L, false, news))))
        RemoteSyncClient.requestJson("${stage.backend.url}/api/client/library", "POST", add, stage.session.accessToken)
        // Resuming the activity makes the app pull the library change.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.onNodeWithText("Groups").performClick()
        app.onNodeWithText(FAVORITES_GROUP).performClick()
        // The favourites group must show News One and, holding favourites only, not Sport Three.
        app.waitUntil(20_000) {
            app.onAllNodesWithText("News One").fetchSemanticsNodes().isNotEmpty() &&
                app.onAllNodesWithText("Sport Three").fetchSemanticsNodes().isEmpty()
        }
    }

    // Robolectric's own screen size, where a dialog gets idle.
    @Test @Config(qualifiers = "w320dp-h470dp")
    fun aGuideShiftSetInTheSourceEditorMovesTheProgrammeAndStays() {
        // Formats the stage programme's start and end moved by a shift in milliseconds; 1_800_000
        // ms is the 30 minutes that one press of + adds.
        val shown = { shift: Long -> formatClock(stage.programme.first + shift) + " \u2013 " + formatClock(stage.programme.second + shift) }
        waitFor(shown(0))
        app.onNodeWithText("Sources").performClick()
        app.onNodeWithText("Edit").performClick()
        waitFor("Guide shift: None")
        // Each + steps the source's guide shift by 30 minutes, from None to +30 min.
        app.onNodeWithText("+").performClick()
        waitFor("Guide shift: +30 min")
        app.onNodeWithText("Cancel").performClick()
        // Several nodes read Live TV; picking the selectable one reloads the list, which now
        // carries the shifted guide.
        app.onNode(hasText("Live TV") and isSelectable()).performClick()
        waitFor(shown(1_800_000))
        // Recreating the activity checks that the shift was stored and not only held in memory.
        app.activityRule.scenario.recreate()
        waitFor(shown(1_800_000))
    }

    @Test fun aFavouriteToggledInTheAppReachesTheBackendsLibrary() {
        waitFor("News One")
        // Taps the first star in the list.
        app.onAllNodesWithText("\u2606")[0].performClick()
        // An empty change list with since 0 only asks for the library. The poll repeats until the
        // backend's items include News One.
        val ask = JSONObject().put("installId", "test").put("since", 0).put("changes", JSONArray())
        app.waitUntil(20_000) {
            RemoteSyncClient.requestJson("${stage.backend.url}/api/client/library", "POST", ask, stage.session.accessToken)
                .getJSONArray("items").toString().contains("News One")
        }
    }
}
