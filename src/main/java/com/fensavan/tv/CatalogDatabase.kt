/*
 * Keeps a persistent catalog of playlist sources, their listed items and cached category lists in
 * three SQLite tables, reached through one process-wide helper. syncSources mirrors a remote
 * playlist list into the sources table, deletes vanished sources with their rows, and reports
 * which sources need reloading. Items are written in numbered generations: beginLoad picks a
 * generation, insertBatch fills it, and commitLoad or abortLoad finishes it. Browse queries join
 * on the source's ready_gen, so only the served generation is visible. Source configs and names
 * are cached in memory after their first read, and syncSources and clearAll empty those caches.
 * Most public methods are synchronized on the instance, so these steps do not interleave within
 * one helper.
 */
package com.fensavan.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONObject

/**
 * SQLite catalog of sources and their items, stored as catalog.db in
 * [Context.getNoBackupFilesDir].
 */
class CatalogDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context,
    File(context.noBackupFilesDir, "catalog.db").path,
    null,
    DATABASE_VERSION,
) {
    /**
     * Parsed config per source id, filled on demand by sourceConfig and emptied by syncSources and
     * clearAll, so a later read picks up an edited config.
     */
    private val sourceConfigs = HashMap<String, JSONObject>()
    /**
     * Source names, filled in the same step as sourceConfigs. page calls sourceConfig for each row
     * before reading this map, so the name is present whenever the source row exists.
     */
    private val sourceNames = HashMap<String, String>()

    /**
     * Returns ids of sources never saved (saved_at 0) or saved before now minus intervalMillis.
     * For example, with now at 10,000,000 and an interval of 3,600,000, the cutoff is 6,400,000,
     * so a source saved at 6,000,000 is due. The cutoff is bound as text, and SQLite compares it
     * numerically because saved_at has INTEGER affinity.
     */
    fun dueSourceIds(intervalMillis: Long): Set<String> {
        return readableDatabase.rawQuery(
            "SELECT id FROM sources WHERE saved_at = 0 OR saved_at < ?",
            arrayOf((System.currentTimeMillis() - intervalMillis).toString())
        ).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }
    }

    /**
     * Builds the newest schema in one step, so it has to produce the same tables and columns that
     * onUpgrade reaches from every older version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sources(id TEXT PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, config TEXT NOT NULL, ready_gen INTEGER NOT NULL DEFAULT 0, saved_at INTEGER NOT NULL DEFAULT 0, added_at TEXT, scope TEXT, editable INTEGER NOT NULL DEFAULT 0, meta TEXT)")
        // The extra column holds either a series id or a portal channel id; insertBatch writes it
        // and page splits it back by section.
        db.execSQL("CREATE TABLE items(id INTEGER PRIMARY KEY AUTOINCREMENT, source_id TEXT NOT NULL, gen INTEGER NOT NULL, section TEXT NOT NULL, category TEXT NOT NULL, title TEXT NOT NULL, logo TEXT, tvg_id TEXT, command TEXT, stream_url TEXT, extra TEXT, description TEXT, year TEXT, rating REAL, genre TEXT)")
        // Covers the source, generation, section and category filters shared by the browse queries
        // below.
        db.execSQL("CREATE INDEX items_browse ON items(source_id, gen, section, category)")
        createCategoryTable(db)
    }

    private fun createCategoryTable(db: SQLiteDatabase) {
        // The composite primary key makes saveCategories' ignore-on-conflict keep the first stored
        // row, so a resaved category keeps its position and loaded flag.
        db.execSQL("CREATE TABLE source_categories(source_id TEXT NOT NULL, section TEXT NOT NULL, category_id TEXT NOT NULL, name TEXT NOT NULL, position INTEGER NOT NULL, loaded INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(source_id, section, category_id))")
    }

    /**
     * Each block runs when the stored version is below its number, so an old database runs every
     * later block in order; a version 1 database runs them all.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE sources ADD COLUMN added_at TEXT")
            db.execSQL("ALTER TABLE sources ADD COLUMN scope TEXT")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE sources ADD COLUMN editable INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE sources ADD COLUMN meta TEXT")
            db.execSQL("ALTER TABLE items ADD COLUMN extra TEXT")
            createCategoryTable(db)
            // Removing xtream items and zeroing both markers makes those sources look never
            // loaded, so dueSourceIds reports them and syncSources gives them no stored key.
            db.execSQL("DELETE FROM items WHERE source_id IN (SELECT id FROM sources WHERE type = 'xtream')")
            db.execSQL("UPDATE sources SET ready_gen = 0, saved_at = 0 WHERE type = 'xtream'")
        }
        if (oldVersion < 5) {
            // Invalidate portal snapshots so they are re-fetched.
            db.execSQL("UPDATE sources SET saved_at = 0 WHERE type = 'stalker'")
        }
        if (oldVersion < 6) {
            // Everything except Live TV re-fetches; the on-demand columns are added here.
            db.execSQL("UPDATE sources SET saved_at = 0 WHERE type = 'm3u'")
            db.execSQL("ALTER TABLE items ADD COLUMN description TEXT")
            db.execSQL("ALTER TABLE items ADD COLUMN year TEXT")
            db.execSQL("ALTER TABLE items ADD COLUMN rating REAL")
            db.execSQL("ALTER TABLE items ADD COLUMN genre TEXT")
            // Only Live TV rows survive, and all cached category lists are dropped, so the other
            // sections and categories are rebuilt by later loads.
            db.execSQL("DELETE FROM items WHERE section <> 'Live TV'")
            db.execSQL("DELETE FROM source_categories")
        }
        if (oldVersion < 9) {
            // Invalidate portal snapshots so they are re-fetched.
            db.execSQL("UPDATE sources SET saved_at = 0 WHERE type = 'stalker'")
        }
        if (oldVersion < 10) {
            // Invalidate M3U snapshots so they are rebuilt.
            db.execSQL("UPDATE sources SET saved_at = 0 WHERE type = 'm3u'")
        }
    }

    /**
     * Within one transaction, deletes sources absent from playlists along with their items and
     * categories, then upserts every playlist. It returns the ids whose load key differs from the
     * stored one. Only rows with both ready_gen and saved_at above zero get a stored key, so new
     * or never-finished sources are always reported as changed.
     */
    @Synchronized
    internal fun syncSources(playlists: List<RemotePlaylist>): Set<String> {
        val changed = HashSet<String>()
        val validIds = playlists.map { it.id }.toSet()
        val currentKeys = HashMap<String, String>()
        writableDatabase.beginTransaction()
        try {
            readableDatabase.rawQuery("SELECT id, type, config, ready_gen, saved_at, name FROM sources", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    // Any id missing from the incoming list is treated as removed, and its items
                    // and cached categories go with it.
                    if (id !in validIds) {
                        writableDatabase.delete("sources", "id = ?", arrayOf(id))
                        writableDatabase.delete("items", "source_id = ?", arrayOf(id))
                        writableDatabase.delete("source_categories", "source_id = ?", arrayOf(id))
                    } else if (cursor.getLong(3) > 0 && cursor.getLong(4) > 0) {
                        // Columns 1, 2 and 5 are type, config and name, matching the argument
                        // order loadKey expects.
                        currentKeys[id] = loadKey(cursor.getString(1), cursor.getString(2), cursor.getString(5))
                    }
                }
            }
            playlists.forEach { playlist ->
                if (currentKeys[playlist.id] != loadKey(playlist.sourceType, playlist.config.toString(), playlist.name)) changed.add(playlist.id)
            }
            // The update-then-insert writes only the listed columns, so existing rows keep their
            // ready_gen, saved_at and meta.
            playlists.forEach { playlist ->
                val values = ContentValues()
                values.put("id", playlist.id)
                values.put("name", playlist.name)
                values.put("type", playlist.sourceType)
                values.put("config", playlist.config.toString())
                values.put("added_at", playlist.addedAt)
                values.put("scope", playlist.scope)
                values.put("editable", if (playlist.editable) 1 else 0)
                // A count of zero means the id is new, so the row is inserted with ready_gen and
                // saved_at at their default of 0.
                if (writableDatabase.update("sources", values, "id = ?", arrayOf(playlist.id)) == 0) {
                    writableDatabase.insert("sources", null, values)
                }
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        // The caches are cleared after the transaction ends, so the next sourceConfig call reads
        // the new config and name from the table.
        sourceConfigs.clear()
        sourceNames.clear()
        return changed
    }

    /**
     * Joins the fields with newlines, for example "m3u", a config text and a name become "m3u\n"
     * plus the config text, with "\n" plus the name added only when isMediaSource accepts the
     * type.
     */
    private fun loadKey(type: String, config: String, name: String): String =
        // Media sources also key on the name, so a rename counts as a change.
        type + "\n" + config + if (isMediaSource(type)) "\n" + name else ""

    /**
     * Lists sources by name, ignoring case. An m3u source whose meta sets VIA_XTREAM is reported
     * with type xtream, and its stored type goes in the last argument; for other sources the last
     * argument is null. Meta that fails to parse counts as absent, and expiresAt and
     * maxConnections become null unless they are positive.
     */
    @Synchronized
    fun sources(): List<CatalogSource> {
        return readableDatabase.rawQuery("SELECT id, name, type, added_at, scope, editable, meta FROM sources ORDER BY name COLLATE NOCASE", null)
            .use { cursor -> buildList {
            while (cursor.moveToNext()) {
                val meta = cursor.getString(6)?.let { runCatching { JSONObject(it) }.getOrNull() }
                val viaXtream = cursor.getString(2) == "m3u" && meta?.optBoolean(VIA_XTREAM) == true
                add(CatalogSource(
                    cursor.getString(0),
                    cursor.getString(1),
                    if (viaXtream) "xtream" else cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getInt(5) == 1,
                    meta?.optLong("expiresAt")?.takeIf { it > 0 },
                    meta?.optInt("maxConnections")?.takeIf { it > 0 },
                    if (viaXtream) cursor.getString(2) else null
                ))
            }
        } }
    }

    @Synchronized
    fun sourceConfig(sourceId: String): JSONObject? {
        // A cache hit returns without a query. For an unknown id the method returns null and
        // caches nothing.
        sourceConfigs[sourceId]?.let { return it }
        return readableDatabase.rawQuery("SELECT config, name FROM sources WHERE id = ?", arrayOf(sourceId)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            JSONObject(cursor.getString(0)).also {
                sourceConfigs[sourceId] = it
                sourceNames[sourceId] = cursor.getString(1)
            }
        }
    }

    /**
     * Returns null for an unknown source and otherwise applies the same VIA_XTREAM type mapping as
     * sources. Without meta, the shift is 0 and the per-channel shifts are empty. Each
     * channelShifts key maps to its optInt value, which is 0 for a value that is not numeric.
     */
    @Synchronized
    fun guideSettings(sourceId: String): GuideSettings? {
        return readableDatabase.rawQuery("SELECT type, meta FROM sources WHERE id = ?", arrayOf(sourceId)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val meta = cursor.getString(1)?.let { runCatching { JSONObject(it) }.getOrNull() }
            val viaXtream = cursor.getString(0) == "m3u" && meta?.optBoolean(VIA_XTREAM) == true
            val shifts = meta?.optJSONObject("channelShifts")?.let { obj ->
                obj.keys().asSequence().associateWith { obj.optInt(it) }
            }.orEmpty()
            GuideSettings(
                if (viaXtream) "xtream" else cursor.getString(0),
                GuideSettings.urls(meta?.optString("guideUrls")),
                meta?.optInt("guideShiftMinutes") ?: 0,
                shifts
            )
        }
    }

    /**
     * Returns distinct (tvg_id, title) pairs from the served generation's Live TV rows. The tvg_id
     * may be null for rows stored without one.
     */
    @Synchronized
    fun liveGuideChannels(sourceId: String): List<Pair<String, String>> =
        readableDatabase.rawQuery(
            "SELECT DISTINCT i.tvg_id, i.title FROM items i JOIN sources s ON s.id = i.source_id AND s.ready_gen = i.gen WHERE i.source_id = ? AND i.section = 'Live TV'",
            arrayOf(sourceId)
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }

    // Portal channel id stored for the live channel with this command in the source.
    @Synchronized
    fun portalChannelId(sourceId: String, command: String): String? =
        readableDatabase.rawQuery(
            "SELECT i.extra FROM items i JOIN sources s ON s.id = i.source_id AND s.ready_gen = i.gen WHERE i.source_id = ? AND i.section = 'Live TV' AND i.command = ? AND i.extra IS NOT NULL LIMIT 1",
            arrayOf(sourceId, command)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Episodes are linked to their series by the extra column, which insertBatch fills from
     * xtreamSeriesId. Ordering by id keeps the insertion order. Each episode is tagged with
     * section Series and passes columns in the same positional order that page uses.
     */
    @Synchronized
    fun episodes(sourceId: String, seriesKey: String): List<Channel> {
        return readableDatabase.rawQuery(
            "SELECT i.title, i.stream_url, i.logo, i.category FROM items i " +
                "JOIN sources s ON s.id = i.source_id AND s.ready_gen = i.gen " +
                "WHERE i.source_id = ? AND i.section = 'Episodes' AND i.extra = ? ORDER BY i.id",
            arrayOf(sourceId, seriesKey)
        ).use { cursor -> buildList {
            while (cursor.moveToNext()) {
                add(Channel(
                    cursor.getString(0), cursor.getString(1), cursor.getString(3), cursor.getString(2),
                    section = "Series", sourceId = sourceId
                ))
            }
        } }
    }

    // Oldest non-zero save time across sources, or null when none was saved.
    fun oldestSavedAt(): Long? =
        readableDatabase.rawQuery("SELECT MIN(saved_at) FROM sources WHERE saved_at > 0", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }

    /**
     * Starts a load. When nothing is served (ready_gen 0, or an unknown id), generation 1 is
     * marked served at once and returned as progressive, so its batches show as they arrive.
     * Otherwise the method returns ready_gen plus one as non-progressive. For example, with
     * ready_gen 3, the new rows go to generation 4 and stay hidden until commitLoad, while
     * generation 3 keeps serving.
     */
    @Synchronized
    fun beginLoad(sourceId: String): LoadGeneration {
        val db = writableDatabase
        // Drop every generation except the one currently served.
        val reusable = db.rawQuery("SELECT ready_gen FROM sources WHERE id = ?", arrayOf(sourceId)).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        // Clears rows left by earlier loads that were aborted or interrupted before commitLoad.
        db.delete("items", "source_id = ? AND gen <> ?", arrayOf(sourceId, reusable.toString()))
        return if (reusable == 0L) {
            db.execSQL("UPDATE sources SET ready_gen = 1 WHERE id = ?", arrayOf(sourceId))
            LoadGeneration(1L, true)
        } else {
            LoadGeneration(reusable + 1, false)
        }
    }

    /**
     * Inserts the whole list through one compiled statement inside a transaction, so a batch lands
     * entirely or not at all. clearBindings resets every parameter to NULL, so an absent optional
     * field is stored as NULL rather than the previous row's value.
     */
    @Synchronized
    fun insertBatch(sourceId: String, generation: Long, items: List<Channel>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.compileStatement(
                "INSERT INTO items(source_id, gen, section, category, title, logo, tvg_id, command, stream_url, extra, description, year, rating, genre) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            ).use { statement ->
                items.forEach { channel ->
                    statement.clearBindings()
                    statement.bindString(1, sourceId)
                    statement.bindLong(2, generation)
                    statement.bindString(3, channel.section)
                    statement.bindString(4, channel.category)
                    statement.bindString(5, channel.title)
                    channel.logoUrl?.let { statement.bindString(6, it) }
                    channel.tvgId?.let { statement.bindString(7, it) }
                    // The portal command is stored only for channels that carry stalkerPlayback;
                    // page rebuilds playback from it and the source config.
                    channel.stalkerPlayback?.command?.let { statement.bindString(8, it) }
                    channel.streamUrl?.let { statement.bindString(9, it) }
                    (channel.xtreamSeriesId ?: channel.portalChannelId)?.let { statement.bindString(10, it) }
                    channel.description?.let { statement.bindString(11, it) }
                    channel.year?.let { statement.bindString(12, it) }
                    channel.rating?.let { statement.bindDouble(13, it) }
                    channel.genre?.let { statement.bindString(14, it) }
                    statement.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Makes the generation served, stamps saved_at with the current time, removes every other
     * generation and drops the cached category lists, all in one transaction. Readers therefore
     * switch from the old rows to the new ones in a single step.
     */
    @Synchronized
    fun commitLoad(sourceId: String, generation: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("UPDATE sources SET ready_gen = ?, saved_at = ? WHERE id = ?", arrayOf(generation, System.currentTimeMillis(), sourceId))
            db.delete("items", "source_id = ? AND gen <> ?", arrayOf(sourceId, generation.toString()))
            db.delete("source_categories", "source_id = ?", arrayOf(sourceId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the rows of the given load. A non-progressive load leaves the earlier generation
     * serving. A progressive load resets ready_gen to 0, so the source again counts as not loaded.
     */
    @Synchronized
    fun abortLoad(sourceId: String, load: LoadGeneration) {
        writableDatabase.delete("items", "source_id = ? AND gen = ?", arrayOf(sourceId, load.generation.toString()))
        if (load.progressive) {
            // A progressive load had set ready_gen; reset it.
            writableDatabase.execSQL("UPDATE sources SET ready_gen = 0 WHERE id = ?", arrayOf(sourceId))
        }
    }

    // One placeholder per source id, or nothing when no sources are given.
    private fun sourceClause(sourceIds: Set<String>): String =
        if (sourceIds.isEmpty()) "" else " AND i.source_id IN (" + sourceIds.joinToString(",") { "?" } + ")"

    /**
     * Replaces the whole meta object. syncSources never writes this column, so meta survives a
     * playlist sync.
     */
    @Synchronized
    fun setSourceMeta(sourceId: String, meta: JSONObject) {
        writableDatabase.execSQL("UPDATE sources SET meta = ? WHERE id = ?", arrayOf(meta.toString(), sourceId))
    }

    /**
     * Returns the stored categories in saved order, each with its loaded flag. It returns null
     * rather than an empty list when none are stored, so callers can tell that no list was saved.
     */
    @Synchronized
    fun cachedCategories(sourceId: String, section: String): List<Pair<XtreamCategory, Boolean>>? =
        readableDatabase.rawQuery(
            "SELECT category_id, name, loaded FROM source_categories WHERE source_id = ? AND section = ? ORDER BY position",
            arrayOf(sourceId, section)
        ).use { cursor ->
            val rows = buildList {
                while (cursor.moveToNext()) {
                    add(XtreamCategory(cursor.getString(0), cursor.getString(1)) to (cursor.getInt(2) == 1))
                }
            }
            rows.takeIf { it.isNotEmpty() }
        }

    /**
     * Each category's position is its index in the list. Rows that already exist are ignored, so
     * their position, name and loaded flag stay as they were.
     */
    @Synchronized
    fun saveCategories(sourceId: String, section: String, categories: List<XtreamCategory>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            categories.forEachIndexed { position, category ->
                val values = ContentValues().apply {
                    put("source_id", sourceId)
                    put("section", section)
                    put("category_id", category.id)
                    put("name", category.name)
                    put("position", position)
                }
                db.insertWithOnConflict("source_categories", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces one category's items and marks the category loaded, in one transaction. It returns
     * without writing when the source id is unknown. The old rows are matched by category name
     * across all generations, and the new ones are written under the current ready_gen.
     */
    @Synchronized
    fun storeCategoryItems(sourceId: String, section: String, category: XtreamCategory, items: List<Channel>) {
        val generation = readableDatabase.rawQuery("SELECT ready_gen FROM sources WHERE id = ?", arrayOf(sourceId)).use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: return
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("items", "source_id = ? AND section = ? AND category = ?", arrayOf(sourceId, section, category.name))
            // insertBatch opens its own transaction, which nests inside this one, so its rows
            // commit or roll back together with the delete and the loaded flag.
            insertBatch(sourceId, generation, items)
            db.execSQL(
                "UPDATE source_categories SET loaded = 1 WHERE source_id = ? AND section = ? AND category_id = ?",
                arrayOf(sourceId, section, category.id)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Counts rows per category in each source's served generation and sorts the names
     * case-insensitively. Empty sourceIds means all sources. For example, section Movies with ids
     * a and b binds Movies, a and b in that order.
     */
    @Synchronized
    fun groups(section: String, sourceIds: Set<String>): List<GroupCount> {
        val sourceClause = sourceClause(sourceIds)
        val args = (listOf(section) + sourceIds).toTypedArray()
        return readableDatabase.rawQuery(
            "SELECT i.category, COUNT(*) FROM items i JOIN sources s ON s.id = i.source_id AND s.ready_gen = i.gen WHERE i.section = ?$sourceClause GROUP BY i.category ORDER BY i.category COLLATE NOCASE",
            args
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(GroupCount(cursor.getString(0), cursor.getInt(1))) } }
    }

    /**
     * Uses the same filter as groups without grouping and returns 0 when the cursor yields no row.
     */
    @Synchronized
    fun count(section: String, sourceIds: Set<String>): Int {
        val sourceClause = sourceClause(sourceIds)
        val args = (listOf(section) + sourceIds).toTypedArray()
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM items i JOIN sources s ON s.id = i.source_id AND s.ready_gen = i.gen WHERE i.section = ?$sourceClause",
            args
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /**
     * The clauses are appended in the same order as the arguments (section, source ids, optional
     * category, optional title match, then limit and offset) because the placeholders are
     * positional.
     */
    @Synchronized
    fun page(section: String, sourceIds: Set<String>, category: String?, query: String, limit: Int, offset: Int): List<Channel> {
        val clauses = StringBuilder("i.section = ?")
        clauses.append(sourceClause(sourceIds))
        val arguments = mutableListOf(section).also { it.addAll(sourceIds) }
        if (category != null) {
            clauses.append(" AND i.category = ?")
            arguments.add(category)
        }
        if (query.isNotBlank()) {
            clauses.append(" AND i.title LIKE ? ESCAPE '\\'")
            // Backslashes are escaped first, so the escapes added for % and _ are not doubled. For
            // example, 50%_off becomes 50\%\_off and is matched inside %…%.
            val escaped = query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            arguments.add("%$escaped%")
        }
        arguments.add(limit.toString())
        arguments.add(offset.toString())
        // Media is listed by title, the other sections in insertion order.
        val order = if (section == "Media") "i.title COLLATE NOCASE, i.id" else "i.id"

        return readableDatabase.rawQuery(
            "SELECT i.source_id, i.section, i.category, i.title, i.logo, i.tvg_id, i.command, i.stream_url, i.extra, i.description, i.year, i.rating, i.genre FROM items i " +
                "JOIN sources s ON s.id = i.source_id AND s.ready_gen = i.gen WHERE $clauses ORDER BY $order LIMIT ? OFFSET ?",
            arguments.toTypedArray()
        ).use { cursor -> buildList {
            while (cursor.moveToNext()) {
                val sourceId = cursor.getString(0)
                val command = cursor.getString(6)
                // Besides supplying the config for playback, this call fills sourceNames for the
                // row's source; @Synchronized is reentrant, so calling it here does not block.
                val config = sourceConfig(sourceId)
                val rowSection = cursor.getString(1)
                // The extra value is assigned by section, mirroring insertBatch, which stores
                // either the series id or the portal channel id in that column.
                val extra = cursor.getString(8)
                add(Channel(
                    cursor.getString(3), cursor.getString(7), cursor.getString(2), cursor.getString(4), cursor.getString(5),
                    rowSection,
                    // The extra column holds the series id for Series rows and the
                    // portal channel id for Live TV rows.
                    xtreamSeriesId = if (rowSection == "Series") extra else null,
                    portalChannelId = if (rowSection == "Live TV") extra else null,
                    description = cursor.getString(9), year = cursor.getString(10),
                    rating = if (cursor.isNull(11)) null else cursor.getDouble(11),
                    genre = cursor.getString(12),
                    sourceId = sourceId,
                    sourceName = sourceNames[sourceId],
                    stalkerPlayback = command?.let { config?.let { config -> StalkerSourceConfig.from(config).playback(it) } }
                ))
            }
        } }
    }

    /**
     * Empties all three tables and both caches while keeping the schema.
     */
    @Synchronized
    fun clearAll() {
        val db = writableDatabase
        db.delete("items", null, null)
        db.delete("sources", null, null)
        db.delete("source_categories", null, null)
        sourceConfigs.clear()
        sourceNames.clear()
    }

    companion object {
        /**
         * Raising this number makes the helper call onUpgrade with the stored version.
         */
        private const val DATABASE_VERSION = 10
        // Meta flag for an M3U source that is presented as an Xtream source.
        const val VIA_XTREAM = "viaXtream"

        /**
         * Volatile publication together with the check inside the synchronized block lets get
         * create at most one instance.
         */
        @Volatile
        private var instance: CatalogDatabase? = null

        fun get(context: Context): CatalogDatabase {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the helper is not tied to the lifetime
                // of the caller's context.
                instance ?: CatalogDatabase(context.applicationContext).also { instance = it }
            }
        }
    }
}
