/*
 * Stores listening metrics in an SQLite database under the no-backup files directory and runs an
 * outbox that sends them. Sessions and downloads are kept as JSON payloads by key. listening()
 * saves a session and queues one snapshot row per audio into the outbox. A sender reads due rows
 * with pending(), then calls acknowledge, retry or reject on each. A single 'send' row in
 * transport holds a block-until time for all sending.
 */
package ru.syvirel.app.metrics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONObject

class MetricsStore(context: Context) : SQLiteOpenHelper(
    context,
    File(context.noBackupFilesDir, "archive_metrics.db").absolutePath,
    null,
    1
) {
    data class Pending(val key: String, val endpoint: String, val payload: String, val attempts: Int)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sessions (k TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        /**
         * due defaults to 0, so a new row is picked up by pending(now) for any now of 0 or more;
         * attempts counts retries.
         */
        db.execSQL("CREATE TABLE outbox (k TEXT PRIMARY KEY, endpoint TEXT NOT NULL, payload TEXT NOT NULL, due INTEGER NOT NULL DEFAULT 0, attempts INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE downloads (k TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE rejected (k TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE transport (k TEXT PRIMARY KEY, due INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit

    /**
     * The table must have a payload column holding JSON text, as sessions, downloads and outbox
     * do.
     */
    fun rows(table: String): List<JSONObject> = readableDatabase.rawQuery("SELECT payload FROM $table", null).use { cursor -> buildList {
        while (cursor.moveToNext()) add(JSONObject(cursor.getString(0)))
    }}

    fun save(table: String, key: String, payload: JSONObject) {
        val values = ContentValues().apply { put("k", key); put("payload", payload.toString()) }
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Keys the server rejected are never queued again; otherwise the payload is merged into any pending one.
    fun queue(key: String, endpoint: String, payload: JSONObject) = writableDatabase.inTransaction {
        // Returning here still marks the transaction successful, so the empty transaction commits.
        if (rawQuery("SELECT k FROM rejected WHERE k=?", arrayOf(key)).use { it.moveToFirst() }) return@inTransaction
        val older = rawQuery("SELECT payload FROM outbox WHERE k=?", arrayOf(key)).use { cursor ->
            cursor.takeIf { it.moveToFirst() }?.let { JSONObject(it.getString(0)) }
        }
        val merged = MetricsProtocol.merge(older, payload)
        // On a key clash, only payload is replaced; the stored endpoint, due and attempts are
        // kept.
        writableDatabase.execSQL("INSERT INTO outbox(k,endpoint,payload) VALUES(?,?,?) ON CONFLICT(k) DO UPDATE SET payload=excluded.payload", arrayOf(key, endpoint, merged.toString()))
    }

    /**
     * queue's own transaction nests inside this one, so the session and all its snapshot rows
     * commit or roll back together.
     */
    fun listening(session: JSONObject) = writableDatabase.inTransaction {
        save("sessions", session.getString("key"), session)
        ListeningClock.snapshots(session).forEach { row ->
            queue("l:${row.getString("session_id")}:${row.getInt("audio_id")}", "listening", row)
        }
    }

    /**
     * Returns at most 20 due rows, earliest due first, with ties ordered by key.
     */
    fun pending(now: Long): List<Pending> = readableDatabase.rawQuery(
        "SELECT k,endpoint,payload,attempts FROM outbox WHERE due<=? ORDER BY due,k LIMIT 20", arrayOf(now.toString())
    ).use { cursor -> buildList {
        while (cursor.moveToNext()) add(Pending(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)))
    }}

    // Only removes the row if its payload was not merged with newer data since it was read.
    fun acknowledge(row: Pending) {
        // If queue changed the payload after pending() read it, nothing is deleted and the newer
        // payload is sent later.
        writableDatabase.delete("outbox", "k=? AND payload=?", arrayOf(row.key, row.payload))
    }

    fun retry(row: Pending, due: Long) {
        // The row is matched by key only, so a payload merged in meanwhile still inherits this
        // delay.
        writableDatabase.execSQL("UPDATE outbox SET due=?,attempts=attempts+1 WHERE k=?", arrayOf(due, row.key))
    }

    fun reject(row: Pending) {
        writableDatabase.execSQL("INSERT OR IGNORE INTO rejected(k) VALUES(?)", arrayOf(row.key))
        writableDatabase.delete("outbox", "k=?", arrayOf(row.key))
    }

    /**
     * Returns 0 when no block has been stored.
     */
    fun blockedUntil(): Long = readableDatabase.rawQuery("SELECT due FROM transport WHERE k='send'", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
    }

    fun blockUntil(due: Long) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO transport(k,due) VALUES('send',?)", arrayOf(due))
    }

    fun removeDownload(key: String) { writableDatabase.delete("downloads", "k=?", arrayOf(key)) }
    fun removeSession(key: String) { writableDatabase.delete("sessions", "k=?", arrayOf(key)) }

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls the changes
     * back.
     */
    private inline fun SQLiteDatabase.inTransaction(block: SQLiteDatabase.() -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }
}
