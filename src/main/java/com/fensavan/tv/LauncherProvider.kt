/*
 * Serves the signed-in user's catalog to this app and one allowed launcher package as cursors,
 * plus a call that toggles a favorite. Queries branch on the first URI segment, filter by the
 * user's saved source selection, and build item rows through rows(), which adds now/next guide
 * data for Live TV channels. Each row carries a handle hashed from the channel key. resolve()
 * turns a handle back into a channel by checking recent and favorite state first, then the
 * catalog.
 */
package com.fensavan.tv

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import java.security.MessageDigest
import kotlin.concurrent.thread

class LauncherProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val ctx = context ?: return null
        // The caller check runs before the identity is cleared, so callingPackage still refers to
        // the remote app.
        if (!callerAllowed(ctx)) throw SecurityException("Not allowed")
        // Clearing the identity makes database and preference access run as this app; the finally
        // block restores it on every return, including the early ones below.
        val token = Binder.clearCallingIdentity()
        try {
            // A missing session or email gives an empty cursor with the item columns rather than
            // null.
            val session = ServerConfig.restoreSession(ctx) ?: return emptyResult()
            val email = session.email ?: return emptyResult()
            val sources = SourceSelectionStore.load(ctx, email)
            val db = CatalogDatabase.get(ctx)
            val section = uri.getQueryParameter("section")
            // Limit defaults to 30 and is clamped to 1..200; for example, limit=500 gives 200 and
            // limit=abc gives 30.
            val limit = uri.getQueryParameter("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 30
            // A URI with no path segments, or an unknown first segment, yields null.
            return when (uri.pathSegments.firstOrNull() ?: return null) {
                "sections" -> MatrixCursor(arrayOf("section", "count")).apply {
                    // Adds one row per fixed section, in SECTIONS order, with its count under the
                    // selected sources.
                    SECTIONS.forEach { addRow(arrayOf(it, db.count(it, sources))) }
                }
                "groups" -> {
                    // groups and items need a section parameter; without one the result is null,
                    // not an empty cursor.
                    if (section == null) return null
                    MatrixCursor(arrayOf("category", "count")).apply { db.groups(section, sources).forEach { addRow(arrayOf(it.name, it.count)) } }
                }
                "items" -> {
                    if (section == null) return null
                    val category = uri.getQueryParameter("category")
                    val query = uri.getQueryParameter("query").orEmpty()
                    // Negative offsets become 0, and missing or non-numeric offsets default to 0.
                    val offset = uri.getQueryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    rows(ctx, db.page(section, sources, category, query, limit, offset))
                }
                "recent", "favorites" -> {
                    val state = CatalogUserStateStore.load(ctx, email)
                    // Recent and favorites fall back to the Live TV section when none is given,
                    // and are cut to limit only after loading.
                    val channels = if (uri.pathSegments.first() == "recent")
                        CatalogUserStateStore.recent(state, section ?: "Live TV", sources)
                    else CatalogUserStateStore.favorites(state, section ?: "Live TV", sources)
                    rows(ctx, channels.take(limit))
                }
                else -> null
            }
        } finally { Binder.restoreCallingIdentity(token) }
    }

    /**
     * _id is the position in this result, not a stable key. Guide settings are cached per source
     * for one call, and favorite keys are read once so each row's flag is a set lookup.
     */
    private fun rows(ctx: Context, channels: List<Channel>): MatrixCursor {
        val now = System.currentTimeMillis()
        val guideCache = mutableMapOf<String, GuideSettings?>()
        // Loaded before nowAndNext, which reads GuideTime.sourceShiftMinutes.
        GuideTime.load(ctx)
        val favorites = ServerConfig.restoreSession(ctx)?.email?.let { CatalogUserStateStore.load(ctx, it).favorites.keys }.orEmpty()
        return MatrixCursor(ITEM_COLUMNS).apply {
        // Only Live TV channels get guide data; any exception while reading it is swallowed and
        // leaves the now/next columns null.
        channels.forEachIndexed { index, channel ->
            val programmes = if (channel.section == "Live TV") runCatching { nowAndNext(ctx, channel, now, guideCache) }.getOrDefault(null to null) else null to null
            val current = programmes.first
            val next = programmes.second
            // Values must stay in the same order as ITEM_COLUMNS.
            addRow(arrayOf(index, handle(channel), channel.sourceId, channel.section, channel.category, channel.title, channel.logoUrl, channel.description, channel.year, channel.rating, current?.title, current?.start, current?.end, next?.title, next?.start, if (key(channel) in favorites) 1 else 0))
        }
        }
    }

    /**
     * Returns nulls when the channel has no source, the source has no settings, or it has no XMLTV
     * URLs.
     */
    private fun nowAndNext(ctx: Context, channel: Channel, now: Long, cache: MutableMap<String, GuideSettings?>): Pair<Programme?, Programme?> {
        val sourceId = channel.sourceId ?: return null to null
        val settings = cache.getOrPut(sourceId) { CatalogDatabase.get(ctx).guideSettings(sourceId) } ?: return null to null
        if (settings.xmltvUrls.isEmpty()) return null to null
        val epgId = EpgKeys.channelKey(channel)
        // shift is in minutes and adds a per-channel offset from the settings to a per-source
        // offset.
        val shift = settings.shiftFor(epgId) + GuideTime.sourceShiftMinutes(sourceId)
        // The query window is in unshifted times: it starts an hour before now minus the shift and
        // spans 13 hours; for example, with shift 120 and now at 12:00 it runs from 09:00 to
        // 22:00.
        val start = now - 60L * 60_000 - shift.toLong() * 60_000
        val programmes = GuideDatabase.get(ctx).programmes(sourceId, epgId, start, start + 13L * 60 * 60_000)
            .shiftedBy(shift)
            .filter { it.end > now }
        // Picks by list order, so the current and next results depend on programmes being ordered
        // by start.
        return programmes.firstOrNull { it.start <= now } to programmes.firstOrNull { it.start > now }
    }

    private fun emptyResult(): MatrixCursor = MatrixCursor(ITEM_COLUMNS)

    /**
     * Only toggleFavorite with extras is handled; other methods or missing extras give null, while
     * a missing session or an unresolvable channel gives ok=false.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null
        if (!callerAllowed(ctx)) throw SecurityException("Not allowed")
        if (method != METHOD_TOGGLE_FAVORITE || extras == null) return null
        val token = Binder.clearCallingIdentity()
        try {
            val session = ServerConfig.restoreSession(ctx) ?: return Bundle().apply { putBoolean(RESULT_OK, false) }
            val channel = resolve(ctx, extras.getString(HANDLE), extras.getString(EXTRA_SECTION), extras.getString(EXTRA_TITLE), extras.getString(EXTRA_SOURCE), extras.getString(EXTRA_CATEGORY))
                ?: return Bundle().apply { putBoolean(RESULT_OK, false) }
            val state = CatalogUserStateStore.toggleFavorite(ctx, session.email, channel)
            // Sync the library in the background; failures are ignored.
            thread(isDaemon = true) { runCatching { LibrarySync.sync(ctx.applicationContext, session) } }
            // The favorite flag comes from the state returned by the toggle, not from a fresh
            // load.
            return Bundle().apply { putBoolean(RESULT_OK, true); putBoolean(RESULT_FAVORITE, CatalogUserStateStore.isFavorite(state, channel)) }
        } finally { Binder.restoreCallingIdentity(token) }
    }

    /**
     * A null calling package is refused.
     */
    private fun callerAllowed(ctx: Context): Boolean {
        val caller = callingPackage ?: return false
        return caller == ctx.packageName || caller in ALLOWED_CALLERS
    }

    /**
     * Writes are no-ops: insert returns null, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        private val SECTIONS = listOf("Live TV", "Movies", "Series")
        private val ALLOWED_CALLERS = setOf("com.ramoflix.launcher")
        /**
         * Cursor schema shared by item rows and the empty result.
         */
        private val ITEM_COLUMNS = arrayOf("_id", "handle", "source_id", "section", "category", "title", "logo", "description", "year", "rating", "now_title", "now_start", "now_end", "next_title", "next_start", "favorite")
        const val OPEN_ACTION = "com.fensavan.tv.action.OPEN_ITEM"
        const val EXTRA_SOURCE = "source_id"
        const val EXTRA_SECTION = "section"
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_TITLE = "title"
        const val HANDLE = "handle"
        const val METHOD_TOGGLE_FAVORITE = "toggleFavorite"
        const val RESULT_OK = "ok"
        const val RESULT_FAVORITE = "favorite"
        /**
         * The first 12 digest bytes as lowercase hex give 24 characters; a handle can only be
         * matched by recomputing it, as resolve does.
         */
        fun handle(channel: Channel): String = MessageDigest.getInstance("SHA-256")
            .digest(key(channel).toByteArray()).take(12).joinToString("") { "%02x".format(it) }
        fun resolve(context: Context, intent: Intent): Channel? = resolve(context, intent.getStringExtra(HANDLE), intent.getStringExtra(EXTRA_SECTION), intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_CATEGORY))
        /**
         * Handle, section and title are required. Recent and favorite channels are searched first;
         * otherwise the catalog is queried by title within at most one source, and only the first
         * 50 results are compared.
         */
        fun resolve(context: Context, wanted: String?, section: String?, title: String?, source: String?, category: String?): Channel? {
            if (wanted == null || section == null || title == null) return null
            val session = ServerConfig.restoreSession(context) ?: return null
            val email = session.email ?: return null
            val state = CatalogUserStateStore.load(context, email)
            (state.recent.values.map { it.channel } + state.favorites.values.map { it.channel }).firstOrNull { handle(it) == wanted }?.let { return it }
            return CatalogDatabase.get(context).page(section, setOfNotNull(source), category, title, 50, 0).firstOrNull { handle(it) == wanted }
        }
    }
}
