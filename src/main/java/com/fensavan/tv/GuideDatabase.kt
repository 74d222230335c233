/*
 * Stores programme guides and channel icon URLs for each source in a SQLite file under no-backup
 * storage, along with import bookkeeping for each source. Callers ask isDue or iconsDue first.
 * They then write results with replace or saveIcons, or log a failed attempt with recordFailure or
 * saveIcons(null). Reads go through programmes and icons, while keepOnly and forget prune sources.
 * One shared instance comes from get.
 */
package com.fensavan.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class GuideDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context,
    File(context.noBackupFilesDir, "guide.db").path,
    null,
    2,
) {
    init {
        // Write-ahead logging lets readers query while an import transaction is writing; replace
        // truncates the log afterwards.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE programmes(" +
                "source_id TEXT NOT NULL, channel_key TEXT NOT NULL, start INTEGER NOT NULL, " +
                "stop INTEGER NOT NULL, title TEXT NOT NULL, subtitle TEXT, description TEXT, category TEXT)",
        )
        // The index covers the filter in programmes on source and channel, and its ordering by
        // start.
        db.execSQL("CREATE INDEX programmes_lookup ON programmes(source_id, channel_key, start)")
        db.execSQL(
            "CREATE TABLE imports(" +
                "source_id TEXT PRIMARY KEY, signature TEXT NOT NULL, " +
                "attempted_at INTEGER NOT NULL, imported_at INTEGER NOT NULL DEFAULT 0, error TEXT)",
        )
        createIconTables(db)
    }

    private fun createIconTables(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE channel_icons(" +
                "source_id TEXT NOT NULL, channel_key TEXT NOT NULL, url TEXT NOT NULL, " +
                "PRIMARY KEY(source_id, channel_key))",
        )
        db.execSQL(
            "CREATE TABLE icon_imports(" +
                "source_id TEXT PRIMARY KEY, attempted_at INTEGER NOT NULL, imported_at INTEGER NOT NULL DEFAULT 0)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases created at version 1 have only programmes and imports, so the icon tables are
        // added; onCreate builds them directly for fresh files.
        if (oldVersion < 2) createIconTables(db)
    }

    fun icons(sourceId: String): Map<String, String> {
        readableDatabase.rawQuery(
            "SELECT channel_key, url FROM channel_icons WHERE source_id = ?",
            arrayOf(sourceId),
        ).use { cursor ->
            return buildMap {
                // Column 0 is channel_key and column 1 is url; the primary key keeps each key
                // unique per source.
                while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1))
            }
        }
    }

    // Due unless imported within a day or attempted within the retry window.
    fun iconsDue(sourceId: String, now: Long = System.currentTimeMillis()): Boolean {
        readableDatabase.rawQuery(
            "SELECT attempted_at, imported_at FROM icon_imports WHERE source_id = ?",
            arrayOf(sourceId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return true
            // Both gaps must be met: imported 25 hours ago but attempted 30 minutes ago gives
            // false. With imported_at still 0, only the retry window matters.
            return now - cursor.getLong(1) >= DAY_MS &&
                now - cursor.getLong(0) >= RETRY_MS
        }
    }

    /**
     * A non-null map replaces every icon row for the source, while null records only the attempt
     * and leaves stored icons untouched; both paths run in one transaction.
     */
    fun saveIcons(sourceId: String, icons: Map<String, String>?) {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            if (icons != null) {
                db.delete("channel_icons", "source_id = ?", arrayOf(sourceId))
                db.compileStatement(
                    "INSERT OR REPLACE INTO channel_icons(source_id, channel_key, url) VALUES (?,?,?)",
                ).use { statement ->
                    for ((key, url) in icons) {
                        statement.clearBindings()
                        statement.bindString(1, sourceId)
                        statement.bindString(2, key)
                        statement.bindString(3, url)
                        statement.executeInsert()
                    }
                }
            }
            // This is read beforehand because CONFLICT_REPLACE rewrites the whole row, which would
            // otherwise lose the earlier imported_at.
            val previous = db.rawQuery(
                "SELECT imported_at FROM icon_imports WHERE source_id = ?",
                arrayOf(sourceId),
            ).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            db.insertWithOnConflict(
                "icon_imports",
                null,
                ContentValues().apply {
                    put("source_id", sourceId)
                    put("attempted_at", now)
                    // A failed fetch (null icons) keeps the last successful import time.
                    put("imported_at", icons?.let { now } ?: previous)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Matches programmes that overlap the window, using stop > from and start < to. A 10:00–11:00
     * show matches a 10:30–12:00 window, but one ending exactly at from does not. The bounds go in
     * as strings because rawQuery takes only string arguments.
     */
    fun programmes(sourceId: String, key: String, from: Long, to: Long): List<Programme> {
        readableDatabase.rawQuery(
            "SELECT start, stop, title, subtitle, description, category FROM programmes " +
                "WHERE source_id = ? AND channel_key = ? AND stop > ? AND start < ? ORDER BY start",
            arrayOf(sourceId, key, from.toString(), to.toString()),
        ).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) {
                    add(
                        Programme(
                            start = cursor.getLong(0),
                            end = cursor.getLong(1),
                            title = cursor.getString(2),
                            subtitle = cursor.getString(3),
                            description = cursor.getString(4),
                            category = cursor.getString(5),
                        ),
                    )
                }
            }
        }
    }

    /**
     * A missing row or a changed signature makes the source due at once. Otherwise the same rule
     * as iconsDue applies: a day since the last success and an hour since the last attempt.
     */
    fun isDue(sourceId: String, signature: String, now: Long = System.currentTimeMillis()): Boolean {
        readableDatabase.rawQuery(
            "SELECT signature, attempted_at, imported_at FROM imports WHERE source_id = ?",
            arrayOf(sourceId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return true
            if (cursor.getString(0) != signature) return true
            return now - cursor.getLong(2) >= DAY_MS &&
                now - cursor.getLong(1) >= RETRY_MS
        }
    }

    /**
     * Updating first leaves imported_at unchanged, so a failure does not restart the day timer;
     * only a newly inserted row gets imported_at 0.
     */
    fun recordFailure(sourceId: String, signature: String, error: String?) {
        val values = ContentValues().apply {
            put("source_id", sourceId)
            put("signature", signature)
            put("attempted_at", System.currentTimeMillis())
            put("error", error)
        }
        val updated = writableDatabase.update("imports", values, "source_id = ?", arrayOf(sourceId))
        if (updated == 0) {
            values.put("imported_at", 0)
            writableDatabase.insert("imports", null, values)
        }
    }

    /**
     * block receives an insert callback and calls it once per channel key and programme.
     * Everything runs in one transaction, so an exception from block rolls back the delete and
     * leaves the previous guide in place.
     */
    fun replace(
        sourceId: String,
        signature: String,
        block: (((String, Programme) -> Unit) -> Unit),
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("programmes", "source_id = ?", arrayOf(sourceId))
            db.compileStatement(
                "INSERT INTO programmes(" +
                    "source_id, channel_key, start, stop, title, subtitle, description, category" +
                    ") VALUES (?,?,?,?,?,?,?,?)",
            ).use { statement ->
                block { key, programme ->
                    statement.clearBindings()
                    statement.bindString(1, sourceId)
                    statement.bindString(2, key)
                    statement.bindLong(3, programme.start)
                    statement.bindLong(4, programme.end)
                    statement.bindString(5, programme.title)
                    // Optional fields that are skipped stay NULL, because clearBindings reset
                    // every parameter for this row.
                    programme.subtitle?.let { statement.bindString(6, it) }
                    programme.description?.let { statement.bindString(7, it) }
                    programme.category?.let { statement.bindString(8, it) }
                    statement.executeInsert()
                }
            }
            val now = System.currentTimeMillis()
            // Marks the import as successful and clears any earlier error.
            db.insertWithOnConflict(
                "imports",
                null,
                ContentValues().apply {
                    put("source_id", sourceId)
                    put("signature", signature)
                    put("attempted_at", now)
                    put("imported_at", now)
                    putNull("error")
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Shrink the WAL file after a bulk import; failures are ignored.
        runCatching {
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
        }
    }

    /**
     * Only the timestamps are removed, so isDue and iconsDue then return true; stored programmes
     * and icons remain until replaced.
     */
    fun forget(sourceId: String) {
        writableDatabase.delete("imports", "source_id = ?", arrayOf(sourceId))
        writableDatabase.delete("icon_imports", "source_id = ?", arrayOf(sourceId))
    }

    fun keepOnly(sourceIds: Set<String>) {
        val ids = sourceIds.toTypedArray()
        // An empty set gives no WHERE clause, so every row in all four tables is deleted. With {a,
        // b} the clause is source_id NOT IN (?,?).
        val selection = if (ids.isEmpty()) null else
            "source_id NOT IN (${ids.joinToString(",") { "?" }})"
        val args = ids.takeIf { it.isNotEmpty() }
        writableDatabase.delete("programmes", selection, args)
        writableDatabase.delete("imports", selection, args)
        writableDatabase.delete("channel_icons", selection, args)
        writableDatabase.delete("icon_imports", selection, args)
    }

    companion object {
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        private const val RETRY_MS = 60L * 60L * 1000L
        @Volatile private var instance: GuideDatabase? = null

        /**
         * Double-checked locking on the volatile field. The application context stops the
         * singleton from holding an Activity.
         */
        fun get(context: Context): GuideDatabase = instance ?: synchronized(this) {
            instance ?: GuideDatabase(context.applicationContext).also { instance = it }
        }
    }
}
