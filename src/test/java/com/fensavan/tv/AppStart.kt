package com.fensavan.tv

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README "Start"): `mvn -q test -Dtest=AppStart`, or one layout with
 * `-Dtest='AppStart#tv'` (`#phone`, `#tablet`). MainActivity runs under Robolectric against the
 * stand-ins of [Stage], signed in to an account with a playlist; each screen is written to
 * target/start-<layout>.png and its text printed. On the tablet the phone layout switches to TV.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0) val stage = Stage { layout -> signIn(); if (layout == "tv") television() }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test @Config(qualifiers = "w960dp-h540dp-land") fun tv() = show("tv")

    @Test @Config(qualifiers = "w411dp-h891dp") fun phone() = show("phone")

    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun tablet() {
        show("tablet-phone")
        app.onNodeWithText("TV layout").performClick()
        show("tablet-tv")
    }

    private fun show(name: String) {
        app.waitUntil(30_000) { app.onAllNodes(hasText("News One")).fetchSemanticsNodes().isNotEmpty() }
        app.activity.screenshot("target/start-$name.png")
        println("---- $name (target/start-$name.png)\n" + app.screenText())
    }
}
