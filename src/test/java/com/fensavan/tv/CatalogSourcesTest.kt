/*
 * Exercises CatalogController with no UI, against local servers for an M3U playlist, an Xtream
 * account, a Stalker portal and the backend. Each test registers an account, adds sources through
 * RemoteSyncClient, then runs a blocking refresh before browsing, because browsing reads what the
 * refresh stored. Browsing goes through reload, which loads on the controller's IO scope, so
 * waitForItems polls loadingItems. Controllers built on Dispatchers.Main need idleUntil to drive
 * Robolectric's main looper. The remaining tests check guide import, paging, failure reporting and
 * the M3U parser directly.
 */
package com.fensavan.tv

import android.content.Context
import android.os.Looper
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Catalog refresh, browsing and guide import through the source stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CatalogSourcesTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so every test gets fresh servers and a fresh
     * temporary folder, all closed in tearDown.
     */
    private val xtream = XtreamServer()
    private val portal = StalkerPortal()
    /**
     * The file server below serves this folder, and setUp writes the playlist into it.
     */
    private val folder: File = Files.createTempDirectory("m3u").toFile()
    private val files = FileServer(folder)
    private val backend = BackendServer()
    private lateinit var session: RemoteSession
    private lateinit var catalog: CatalogController

    @Before fun setUp() {
        // Installed first, before anything below registers or builds the catalog.
        AndroidKeyStoreProvider.install()
        session = RemoteSyncClient.register(backend.url, "a@b.c", "secret-pass", false)
        // The controller loads on an IO scope of its own, which is why browsing has to wait for
        // it.
        catalog = CatalogController(context, CoroutineScope(Dispatchers.IO))
        // Clearing leaves the catalog empty before this test's refresh.
        catalog.clear()
        val guide = "${xtream.url}/xmltv.php?username=user&password=pass"
        // Copies the shared playlist, read relative to the working directory, with GUIDE_URL
        // replaced so its guide points at the Xtream server started here.
        File(folder, "playlist.m3u").writeText(File("stubs/data/m3u/playlist.m3u").readText().replace("GUIDE_URL", guide))
    }

    @After fun tearDown() {
        xtream.close(); portal.close(); files.close(); backend.close()
    }

    /**
     * Adds a source to the backend account; nothing reaches the catalog until refresh.
     */
    private fun source(name: String, type: String, config: JSONObject) =
        RemoteSyncClient.addPlaylist(session, name, type, config, context)

    private fun m3u() = source("Playlist", "m3u", JSONObject().put("url", "${files.url}/playlist.m3u"))
    private fun xtream(password: String = "pass") = source("Xtream", "xtream",
        JSONObject().put("serverUrl", xtream.url).put("username", "user").put("password", password))
    private fun portal() = source("Portal", "stalker", JSONObject().put("portalUrl", portal.portalUrl).put("macAddress", "00:1A:79:00:00:01"))

    /**
     * Blocks the test thread until refresh returns.
     */
    private fun refresh() = runBlocking { catalog.refresh(session) }

    /** The id the backend gave the source named [name]. */
    private fun id(name: String) = catalog.sources.single { it.name == name }.id

    /** Reloads the list and waits for its first page. */
    private fun browse(section: String, category: String = ALL_GROUPS): List<Channel> {
        // An empty source set shows every source, and the empty query means no search.
        catalog.reload(section, emptySet(), category, "", CatalogUserState())
        return waitForItems()
    }

    private fun waitForItems(): List<Channel> {
        // Gives up after 15 seconds even if loading has not finished, so a slow load fails as a
        // wrong list in the assertion rather than as a timeout.
        val end = System.currentTimeMillis() + 15_000
        while (catalog.loadingItems && System.currentTimeMillis() < end) Thread.sleep(10)
        return catalog.items
    }

    /** Runs main-thread work until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Each pass runs main-looper work that Robolectric holds until idled, then sleeps briefly;
        // it stops after 15 seconds, like waitForItems.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test fun m3uSourceLoadsEverySectionWithGuideUrlsAndShifts() {
        m3u(); refresh()
        // The playlist's two live channels share one group, News.
        assertEquals(listOf("Daily News HD", "World Report"), browse("Live TV").map { it.title })
        assertEquals(listOf("News"), catalog.groups)
        assertEquals(listOf("Long Road (2019)"), browse("Movies").map { it.title })
        val series = browse("Series").single()
        // An M3U series gets an id made from m3u: and its name, and its episodes are built from
        // the playlist.
        assertEquals("m3u:Night Desk", series.xtreamSeriesId)
        val episodes = runBlocking { catalog.m3uEpisodes(series) }
        assertEquals(listOf("Episode 1 - Pilot", "Episode 2"), episodes.map { it.title })
        assertTrue(episodes.all { it.category == "Season 1" && it.streamUrl!!.endsWith(".mp4") })
        // The settings carry the playlist's guide address. Shifts are in minutes, keyed by tvg-id
        // where the entry has one and otherwise by name: plus the normalised name.
        val guide = catalog.guideSettings(id("Playlist"))!!
        assertEquals(listOf("${xtream.url}/xmltv.php?username=user&password=pass"), guide.xmltvUrls)
        assertEquals(60, guide.shiftFor("news.uk"))
        assertEquals(-120, guide.shiftFor("name:worldreport"))
    }

    @Test fun xmltvImportMatchesByTvgIdAndByName() {
        m3u(); refresh()
        val guides = GuideDatabase.get(context)
        val settings = catalog.guideSettings(id("Playlist"))!!
        val channels = catalog.liveGuideChannels(id("Playlist"))
        val result = XmltvGuideLoader.import(guides, id("Playlist"), settings, channels)
        // Both live channels find programmes, one through its tvg-id and one through its name.
        assertEquals(2, result.matched)
        // A malformed guide address is passed over and the good one still imports.
        val withBadUrl = settings.copy(listedUrls = listOf("http://guide:port/bad.xml") + settings.listedUrls)
        assertEquals(2, XmltvGuideLoader.import(guides, id("Playlist"), withBadUrl, channels).matched)
        // The window reaches one day, 86_400_000 ms, either side of now.
        val now = System.currentTimeMillis()
        assertEquals(listOf("Morning Bulletin", "Late Bulletin"),
            guides.programmes(id("Playlist"), "news.uk", now - 86_400_000, now + 86_400_000).map { it.title })
        assertEquals(listOf("Evening Report"),
            guides.programmes(id("Playlist"), "name:worldreport", now - 86_400_000, now + 86_400_000).map { it.title })
    }

    @Test fun xtreamSourceLoadsLiveChannelsAndAVodCategoryOnDemand() {
        xtream(); m3u(); refresh()
        // Filtering by the Xtream source's id keeps out the playlist's channels that share the
        // same names.
        val live = browse("Live TV").filter { it.sourceId == id("Xtream") }
        assertEquals(listOf("Daily News HD", "World Report", "Match Day"), live.map { it.title })
        // Xtream live URLs are built from server, user, password and stream id, ending in .ts.
        assertEquals("${xtream.url}/live/user/pass/101.ts", live[0].streamUrl)
        assertEquals(1_924_992_000_000L, catalog.sources.single { it.id == id("Xtream") }.expiresAt)
        // Refresh fetches no VOD list; movies are asked for only when browsed.
        assertFalse(xtream.requests.any { "get_vod_streams" in it })
        browse("Movies")
        // With two sources each group carries its source's name.
        assertEquals(listOf("Playlist · Films", "Xtream · Drama", "Xtream · Comedy"), catalog.groups)
        assertEquals(listOf("Long Road", "Quiet Harbour"), browse("Movies", "Xtream · Drama").map { it.title })
        assertEquals(listOf(7.4, 8.0), catalog.items.map { it.rating })
        // Exactly one VOD request for category 10 shows that browsing the group neither refetched
        // it nor fetched other categories.
        assertEquals(1, xtream.requests.count { "get_vod_streams" in it && "category_id=10" in it })
        val longRoad = catalog.items[0]
        // A shelf loads one group's movies by name, and similar finds the other film in Long
        // Road's group.
        assertEquals(listOf("Odd Couple Again"), runBlocking { catalog.shelf("Xtream · Comedy") }.map { it.title })
        assertEquals(listOf("Quiet Harbour"), runBlocking { catalog.similar(longRoad) }.map { it.title })
        // Details load on the main scope, so idleUntil drives the looper until the version counter
        // passes 0 before plot and duration are read.
        val details = VodDetailsController(CoroutineScope(Dispatchers.Main), catalog)
        details.request(longRoad)
        idleUntil { details.version > 0 }
        assertEquals("A long drive home." to "01:45:00", details.info(longRoad).let { it.plot to it.duration })
    }

    @Test fun stalkerSourceLoadsLiveChannels() {
        portal()
        refresh()
        val live = browse("Live TV")
        // A channel without a genre falls under Other. Playback uses the portal's command string,
        // and portalChannelId reads the id 11 back from the channel.
        assertEquals(listOf("Portal News", "Portal Kids", "Portal Extra"), live.map { it.title })
        assertEquals(listOf("News", "Kids", "Other"), live.map { it.category })
        assertEquals("ffrt http://127.0.0.1/ch/11", live[0].stalkerPlayback?.command)
        assertEquals("11", catalog.portalChannelId(live[0]))
    }

    @Test fun portalAnsweringAnExpiredTokenWith401IsAskedAgainOnANewSession() {
        portal()
        refresh()
        // From here the portal rejects the stored token with 401. Browsing must still return the
        // portal's film, so the client has to start a new session and ask again.
        portal.expireTokens(401)
        assertEquals(listOf("Portal Film"), browse("Movies").map { it.title })
    }

    @Test fun xtreamAndPortalGuidesComeThroughTheEpgController() {
        xtream()
        portal()
        refresh()
        val live = browse("Live TV")
        val news = live.single { it.sourceId == id("Xtream") && it.title == "Daily News HD" }
        val portalNews = live.single { it.title == "Portal News" }
        // Xtream schedules come through the XMLTV guide and portal schedules from the portal
        // itself. The wait needs both the portal channel's schedule and the full list to arrive.
        val epg = EpgController(CoroutineScope(Dispatchers.Main), GuideDatabase.get(context), catalog)
        epg.request(live)
        epg.requestFull(news)
        idleUntil { epg.schedule(portalNews).isNotEmpty() && epg.full.isNotEmpty() }
        assertEquals(listOf("Morning Bulletin", "Late Bulletin"), epg.schedule(news).map { it.title })
        assertEquals("Headlines", epg.schedule(news)[0].description)
        assertEquals(listOf("Portal Headlines"), epg.schedule(portalNews).map { it.title })
        assertEquals(listOf("Morning Bulletin", "Late Bulletin"), epg.fullSchedule(news).map { it.title })
    }

    @Test fun failingSourceRecordsItsErrorWhileTheOthersLoad() {
        // The wrong password makes the Xtream source fail while the playlist still loads.
        xtream(password = "wrong"); m3u(); refresh()
        assertEquals("This Xtream account is not active.", catalog.loads[id("Xtream")]?.failure)
        // The playlist, which loaded, has no entry in loads, while the failure also sets the
        // controller's message.
        assertNull(catalog.loads[id("Playlist")])
        assertNotNull(catalog.message)
        // The playlist's two channels still count.
        assertEquals(2, catalog.summaries.single { it.source.name == "Playlist" }.channelCount)
    }

    @Test fun allGroupsGoesOnFromDownloadedSourcesToThePortal() {
        m3u()
        portal()
        refresh()
        // The playlist's movie stays when the portal's pages follow it.
        assertEquals(listOf("Long Road (2019)", "Portal Film"), browse("Movies").map { it.title })
    }

    @Test fun livePagesEndWithAShortPage() {
        // 201 numbered channels, one more than a page of 200.
        File(folder, "playlist.m3u").writeText("#EXTM3U\n" + (1..201).joinToString("") { "#EXTINF:-1,Channel $it\nhttp://127.0.0.1/$it.ts\n" })
        m3u(); refresh()
        assertEquals(200, browse("Live TV").size)
        // A full page of 200 leaves the end open. loadMore then fetches the one remaining channel,
        // and that short page of 1 marks the end.
        assertFalse(catalog.endReached)
        catalog.loadMore()
        assertEquals("Channel 201", waitForItems().last().title)
        assertTrue(catalog.endReached)
    }

    @Test fun m3uEntriesAreToldApart() {
        val text = """
            #EXTM3U tvg-shift="+1.5"
            #EXTINF:-1 tvg-name="A, B" tvg-shift="2",Kanal, Eins
            #EXTGRP:Local
            http://h/live/1.ts
            #EXTINF:-1 group-title="Shows",Show S02E01
            http://h/live/2.ts
            #EXTINF:-1 group-title="Shows",Extra Bits
            http://h/series/u/p/7.mkv
            #EXTINF:-1,Trailer
            http://h/clips/trailer.MP4?token=1
        """.trimIndent()
        // The four entries become five: the /series/ file yields both a Series item and its
        // Episode 1 in Episodes.
        val channels = M3uParser.classify(M3uParser.parse(text))
        // A /live/ address keeps an entry in Live TV despite an S02E01 name, and an .MP4 address
        // with a query string is a movie. The title is the text after the attribute list's comma,
        // so Kanal, Eins keeps its own comma while the quoted A, B does not split it.
        assertEquals(listOf("Kanal, Eins" to "Live TV", "Show S02E01" to "Live TV", "Extra Bits" to "Series",
            "Trailer" to "Movies", "Episode 1" to "Episodes"), channels.map { it.title to it.section })
        // The group comes from #EXTGRP or group-title, becomes Other when neither is given, and is
        // Season 1 for the episode.
        assertEquals(listOf("Local", "Shows", "Shows", "Other", "Season 1"), channels.map { it.category })
        // The header's +1.5 hours is 90 minutes for the whole playlist. The entry's 2 hours is 120
        // minutes, keyed by its title's normalised name because it has no tvg-id.
        assertEquals(90 to mapOf("name:kanaleins" to 120), M3uParser.guideShifts(text))
    }
}
