package net.ixlavex.campg.companion

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import net.ixlavex.campg.companion.core.IndexState
import net.ixlavex.campg.companion.core.Sample
import net.ixlavex.campg.companion.core.StoredSample
import net.ixlavex.campg.companion.core.UploadStore
import org.json.JSONObject

/**
 * Local SQLite buffer of track fixes. [insert] writes each fix; an uploader reads unuploaded
 * rows via [pending] and [markUploaded]s what was accepted — so nothing is lost across process
 * death, reboots, or offline stretches.
 *
 * Thread-safety: every method is @Synchronized on this — fixes may be written while uploads
 * read/mark.
 */
class SampleDb private constructor(context: Context) : SQLiteOpenHelper(context, "samples.db", null, 1), UploadStore {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE samples (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "t INTEGER NOT NULL, json TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0)",
        )
        // This index serves both pending (uploaded = 0 ordered by t) and purging (uploaded = 1
        // with t below a cutoff).
        db.execSQL("CREATE INDEX samples_up ON samples (uploaded, t)")
        // Last-known index payload and its sequence per uid.
        db.execSQL("CREATE TABLE idx (uid TEXT PRIMARY KEY, payload TEXT NOT NULL, seq INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Buffer one fix (a cheap local write). */
    @Synchronized
    fun insert(s: Sample) {
        writableDatabase.insert("samples", null, ContentValues().apply {
            // The time is stored in its own column as well as inside the JSON, so it can be
            // indexed, sorted and compared.
            put("t", s.t)
            put("json", s.toJson().toString())
        })
    }

    /**
     * Oldest [limit] unuploaded rows, ordered by time then id, with their row ids so the caller
     * can [markUploaded] only what the server accepted.
     */
    @Synchronized
    override fun pending(limit: Int): List<StoredSample> {
        val out = ArrayList<StoredSample>()
        // Ordering by id after t keeps the order stable for fixes that share a timestamp.
        readableDatabase.rawQuery(
            "SELECT id, json FROM samples WHERE uploaded = 0 ORDER BY t, id LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            while (c.moveToNext()) out.add(StoredSample(c.getLong(0), Sample.fromJson(JSONObject(c.getString(1)))))
        }
        return out
    }

    @Synchronized
    override fun markUploaded(ids: List<Long>) {
        val db = writableDatabase
        // The update is all or nothing. If a chunk throws, endTransaction runs without success and
        // rolls back, so every id stays pending and is offered again.
        db.beginTransaction()
        try {
            // Splitting into chunks of 500 keeps each IN list, and so each statement, bounded. The
            // ids are Longs, so inlining them produces plain numbers.
            ids.chunked(500).forEach { chunk ->
                db.execSQL("UPDATE samples SET uploaded = 1 WHERE id IN (${chunk.joinToString(",")})")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Unsynced backlog. */
    @Synchronized
    fun pendingCount(): Long = count("SELECT COUNT(*) FROM samples WHERE uploaded = 0")

    /** All buffered samples regardless of upload state. */
    @Synchronized
    fun totalCount(): Long = count("SELECT COUNT(*) FROM samples")

    /**
     * Returns 0 if the query yields no row.
     */
    private fun count(sql: String): Long =
        readableDatabase.rawQuery(sql, null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Drop uploaded rows older than [days] to keep the on-device buffer small. Unuploaded
     * rows are never purged, by age or otherwise: they're the only copy.
     */
    @Synchronized
    fun purgeUploadedOlderThan(days: Int, now: Long = System.currentTimeMillis()) {
        // The Long literal makes the product Long, so large day counts can't overflow Int. For
        // example, 7 days gives a cutoff 604,800,000 ms before now.
        writableDatabase.delete(
            "samples", "uploaded = 1 AND t < ?",
            arrayOf((now - days * 86_400_000L).toString()),
        )
    }

    /** Drop everything on this device — samples and cached index state. */
    @Synchronized
    fun clearAll() {
        writableDatabase.delete("samples", null, null)
        writableDatabase.delete("idx", null, null)
    }

    @Synchronized
    override fun indexState(uid: String): IndexState? =
        readableDatabase.rawQuery("SELECT payload, seq FROM idx WHERE uid = ?", arrayOf(uid))
            .use { if (it.moveToFirst()) IndexState(JSONObject(it.getString(0)), it.getLong(1)) else null }

    @Synchronized
    override fun saveIndexState(uid: String, payload: JSONObject, seq: Long) {
        // uid is the primary key, so saving replaces any earlier state for that uid instead of
        // failing.
        writableDatabase.insertWithOnConflict(
            "idx", null,
            ContentValues().apply {
                put("uid", uid)
                put("payload", payload.toString())
                put("seq", seq)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    // --- Store access --------------------------------------------------------------

    companion object {
        @Volatile
        private var instance: SampleDb? = null

        fun get(context: Context): SampleDb = instance ?: synchronized(this) {
            instance ?: SampleDb(context.applicationContext).also { instance = it }
        }
    }
}
