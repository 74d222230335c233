/*
 * Checks three guide and stream helpers directly, with Robolectric supplying only the context
 * their stored settings need. The helpers cover channel key matching, clamping and storing
 * per-source guide shifts, and mapping Xtream addresses to HLS with a remembered per-address
 * choice.
 */
package com.fensavan.tv

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideRulesTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun epgKeysMatchByTvgIdThenByNormalisedName() {
        // A trimmed tvg-id is used as it is, and a blank one falls back to name: plus the
        // normalised name. Normalising drops case, spaces, dashes, HD and FHD, and a leading 4K,
        // so 4K-Sport 1 gives sport1.
        assertEquals("bbc.one", EpgKeys.channelKey(Channel("BBC One HD", tvgId = " bbc.one ")))
        assertEquals("name:bbcone", EpgKeys.channelKey(Channel("BBC One HD", tvgId = " ")))
        assertEquals(EpgKeys.channelKey(Channel("BBC-One FHD")), EpgKeys.channelKey(Channel("bbc one")))
        assertEquals("sport1", EpgKeys.normalizeName("4K-Sport 1"))
    }

    @Test fun guideShiftIsClampedStoredAndReloaded() {
        // 1000 minutes is clamped to MAX_MINUTES, 840, and load reads that clamped value back from
        // storage; setting 0 brings it back to 0.
        GuideTime.setSourceShift(context, "src", 1000)
        assertEquals(GuideTime.MAX_MINUTES, GuideTime.sourceShiftMinutes("src"))
        GuideTime.load(context)
        assertEquals(840, GuideTime.sourceShiftMinutes("src"))
        GuideTime.setSourceShift(context, "src", 0)
        GuideTime.load(context)
        assertEquals(0, GuideTime.sourceShiftMinutes("src"))
        assertEquals("+1 h 30 min", GuideTime.describe(90))
        assertEquals("−12 h", GuideTime.describe(-720))
    }

    @Test fun streamFormatsMapXtreamUrlsAndRememberHls() {
        // A live .ts address maps to .m3u8 and keeps its port, a bare user, password and id path
        // gains /live/, and a movie address has no HLS form.
        assertEquals("http://h:80/live/u/p/7.m3u8", StreamFormats.hls("http://h:80/live/u/p/7.ts"))
        assertEquals("http://h/live/u/p/7.m3u8", StreamFormats.hls("http://h/u/p/7"))
        assertNull(StreamFormats.hls("http://h/movie/u/p/7"))
        val url = "http://h/live/u/p/7.ts"
        // There is no preference until one is set, and init runs before the first setPrefersHls.
        assertFalse(StreamFormats.prefersHls(url))
        StreamFormats.init(context)
        StreamFormats.setPrefersHls(url, true)
        assertTrue(StreamFormats.prefersHls(url))
        StreamFormats.setPrefersHls(url, false)
        assertFalse(StreamFormats.prefersHls(url))
    }
}
