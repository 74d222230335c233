/*
 * Checks, under Robolectric, two consumers of a refreshed catalog: the launcher content provider
 * and the guide's channel icon lookup. Each test first runs a blocking catalog refresh for the
 * rule's session, then reads results through the provider or through ChannelIcons. Work that
 * finishes off the test thread, such as a favourite reaching the backend or icons being found, is
 * awaited with until, which keeps the main looper running between polls.
 */
package com.fensavan.tv

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.fensavan.stubs.XtreamServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher provider and the guide's channel icons, over a catalog loaded from [Stage]'s playlist. */
@RunWith(RobolectricTestRunner::class)
class LauncherAndIconsTest {
    @get:Rule val stage = Stage()
    /**
     * Lazy, so stage.context is first read when a test runs, after the rule has been applied, not
     * while the test class is being constructed.
     */
    private val catalog by lazy { CatalogController(stage.context, CoroutineScope(Dispatchers.IO)) }

    private fun refresh() = runBlocking { catalog.refresh(stage.session) }

    private fun Cursor.rows(): List<Map<String, String?>> =
        use { generateSequence { if (moveToNext()) columnNames.associateWith { getString(getColumnIndexOrThrow(it)) } else null }.toList() }

    private fun until(done: () -> Boolean) {
        // Polls for up to 15 seconds, idling the main looper between checks so posted work can
        // run; the closing assert fails the test if the condition never held.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }

    @Test fun theLauncherReadsTheCatalogAndTogglesAFavouriteThatReachesTheBackend() {
        refresh()
        val provider = Robolectric.setupContentProvider(LauncherProvider::class.java, AUTHORITY)
        // The provider checks which package calls it: this one is let in, and the last step shows
        // another package is refused.
        shadowOf(provider).setCallingPackage("com.ramoflix.launcher")
        val resolver = stage.context.contentResolver
        fun query(path: String) = resolver.query(Uri.parse("content://$AUTHORITY/$path"), null, null, null, null)!!.rows()

        // The loaded playlist has three live channels, one movie and no series; the live channels
        // split into two under News and one under Sport.
        assertEquals(listOf("Live TV" to "3", "Movies" to "1", "Series" to "0"), query("sections").map { it["section"] to it["count"] })
        assertEquals(listOf("News" to "2", "Sport" to "1"), query("groups?section=Live%20TV").map { it["category"] to it["count"] })
        // Limit 1 with offset 1 skips the first News row, so the single row left is the second
        // channel, not yet a favourite ("0").
        val newsTwo = query("items?section=Live%20TV&category=News&limit=1&offset=1").single()
        assertEquals("News Two" to "0", newsTwo["title"] to newsTwo["favorite"])

        val sport = CatalogDatabase.get(stage.context).page("Live TV", emptySet(), "Sport", "", 1, 0).single()
        // Recording a play of the Sport channel is what puts it on the recent list read next.
        CatalogUserStateStore.recordPlay(stage.context, stage.session.email, sport)
        assertEquals(listOf("Sport Three"), query("recent").map { it["title"] })

        // The toggle call gets the row's own identifying columns as extras, copied by name from
        // the items query.
        val extras = Bundle().apply { listOf("handle", "section", "title", "source_id", "category").forEach { putString(it, newsTwo[it]) } }
        val result = resolver.call(Uri.parse("content://$AUTHORITY"), LauncherProvider.METHOD_TOGGLE_FAVORITE, null, extras)!!
        assertTrue(result.getBoolean(LauncherProvider.RESULT_OK) && result.getBoolean(LauncherProvider.RESULT_FAVORITE))
        assertEquals(listOf("News Two" to "1"), query("favorites").map { it["title"] to it["favorite"] })
        // The library request sends no changes of its own, and polling goes on until the items it
        // returns mention the favourited channel, since that change reaches the backend in the
        // background.
        val ask = JSONObject().put("installId", "test").put("since", 0).put("changes", JSONArray())
        until {
            RemoteSyncClient.requestJson("${stage.backend.url}/api/client/library", "POST", ask, stage.session.accessToken)
                .getJSONArray("items").toString().contains("News Two")
        }

        // Switching to a package that is not let in makes any query throw.
        shadowOf(provider).setCallingPackage("com.example.other")
        assertThrows(SecurityException::class.java) { query("sections") }
    }

    @Test fun anXtreamSourcesGuideIconsAreFoundForItsChannels() {
        XtreamServer().use { xtream ->
            RemoteSyncClient.addPlaylist(stage.session, "Xtream", "xtream",
                JSONObject().put("serverUrl", xtream.url).put("username", "user").put("password", "pass"), stage.context)
            refresh()
            // The channel is found with its title as the search text and no group filter.
            val news = CatalogDatabase.get(stage.context).page("Live TV", emptySet(), null, "Daily News HD", 1, 0).single()
            // As the app does on start and after each refresh.
            EpgController(CoroutineScope(Dispatchers.Main), GuideDatabase.get(stage.context), catalog).sourcesChanged()
            until { ChannelIcons.iconFor(news) != null }
            assertEquals("http://127.0.0.1/news.png", ChannelIcons.iconFor(news))
        }
    }

    private companion object { const val AUTHORITY = "com.fensavan.tv.launcher" }
}
