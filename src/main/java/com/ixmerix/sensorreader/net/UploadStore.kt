/*
 * Keeps a persistent, SQLite-backed upload queue in which JSON records are queued with a priority
 * level from 0 to 2 and an expiry time, then grouped into batches that carry a ready-to-send JSON
 * body. Callers enqueue records, call next() to get either a batch to send or a time to wake up,
 * and then report the result with acknowledge, retry or reject. A record's batch_id stays null
 * until createBatch assigns it, and that column links the two tables. Every write() call holds
 * writeLock and runs inside one transaction.
 */
package com.ixmerix.sensorreader.net

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 上传队列的持久化层。
 */
class UploadStore(context: Context) : SQLiteOpenHelper(
    context, "upload_queue.db", null, 1
) {
    /**
     * Records start with a null batch_id, and an expires_at of Long.MAX_VALUE means the row never
     * expires.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE records (
                id INTEGER PRIMARY KEY, priority INTEGER NOT NULL, kind TEXT NOT NULL,
                json TEXT NOT NULL, queued_at INTEGER NOT NULL, batch_id TEXT,
                expires_at INTEGER NOT NULL)"""
        )
        // This index matches the filter (priority, batch_id IS NULL) and the ordering (queued_at,
        // id) used by unbatched().
        db.execSQL("CREATE INDEX records_ready ON records(priority, batch_id, queued_at, id)")
        db.execSQL("CREATE INDEX records_batch ON records(batch_id)")
        db.execSQL(
            """CREATE TABLE batches (
                id TEXT PRIMARY KEY, body TEXT NOT NULL, attempts INTEGER NOT NULL,
                retry_at INTEGER NOT NULL, expires_at INTEGER NOT NULL, rejected_code INTEGER)"""
        )
        // Holds the names of one-time imports that have finished, so a legacy import that ran
        // before is skipped.
        db.execSQL("CREATE TABLE migrations (name TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only schema version 1 exists, so any version change throws instead of migrating.
        throw IllegalStateException("Unsupported upload database upgrade: $oldVersion -> $newVersion")
    }

    /**
     * The whole import runs in one transaction, so a parse error or a level outside 0..2 rolls
     * everything back, and the throw stops the legacy file from being deleted.
     */
    fun importLegacy(file: File) {
        if (!file.exists()) return
        write { db ->
            val done = db.rawQuery(
                "SELECT 1 FROM migrations WHERE name = 'json_queue'", null
            ).use { it.moveToFirst() }
            // The transaction still commits, and the leftover file is then deleted.
            if (done) return@write
            val entries = JSONArray(file.readText())
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                val level = entry.getInt("level")
                val ts = entry.getLong("ts")
                val record = JSONObject(entry.getString("json"))
                require(level in 0..2)
                insert(db, level, entry.getString("kind"), record, ts)
            }
            db.execSQL("INSERT INTO migrations (name) VALUES ('json_queue')")
        }
        // 导入事务成功提交之后才删除旧文件。
        file.delete()
    }

    /**
     * All records in one call share the same queued_at. Examples: at level 1, {"type":"x"} is an
     * event and {} is a sample, while at level 0, {} is an event.
     */
    fun enqueue(level: Int, records: Array<JSONObject>, now: Long) = write { db ->
        for (record in records) {
            // 带 channels 的记录，或缺少 type 且优先级非 0 的记录视为 sample，其余为 event。
            val kind = if (record.has("channels") || (!record.has("type") && level != 0)) "sample" else "event"
            insert(db, level, kind, record, now)
        }
    }

    /**
     * With now=1_000_000, channels {bat} without loc expire at 1_120_000, channels that include
     * loc expire at 8_200_000, and a plain event never expires.
     */
    private fun insert(db: SQLiteDatabase, level: Int, kind: String, record: JSONObject, now: Long) {
        val type = record.optString("type")
        val channels = record.optJSONObject("channels")
        val criticalSample = channels != null && !channels.has("loc") &&
            (channels.has("bat") || channels.has("step_counter"))
        val expires = when {
            type == "unlock" || type == "charging" || criticalSample -> now + PHONE_SAMPLE_AGE_MS
            kind == "sample" || type == "heartbeat" -> now + SAMPLE_AGE_MS
            else -> Long.MAX_VALUE
        }
        db.insertOrThrow("records", null, ContentValues().apply {
            put("priority", level)
            put("kind", kind)
            put("json", record.toString())
            put("queued_at", now)
            put("expires_at", expires)
        })
    }

    /** 清空所有记录与批次，返回删除的批次数。 */
    fun clearPending(): Int = write { db ->
        db.delete("records", null, null)
        db.delete("batches", null, null)
    }

    /**
     * The LEFT JOIN gives unbatched records a null rejected_code, so this counts loose records
     * plus records in batches that have not been rejected.
     */
    fun pendingCount(): Int = readableDatabase.rawQuery(
        """SELECT COUNT(*) FROM records LEFT JOIN batches ON records.batch_id = batches.id
            WHERE batches.rejected_code IS NULL""", null
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * The inner join leaves out unbatched records, so only records held in rejected batches are
     * counted.
     */
    fun rejectedCount(): Int = readableDatabase.rawQuery(
        """SELECT COUNT(*) FROM records JOIN batches ON records.batch_id = batches.id
            WHERE batches.rejected_code IS NOT NULL""", null
    ).use { it.moveToFirst(); it.getInt(0) }

    /** 在一个事务中清理过期数据、复用或创建批次，并返回下次唤醒时间。 */
    fun next(now: Long, deviceId: () -> String, transportReady: Boolean = true): Next = write { db ->
        db.execSQL(
            """DELETE FROM records WHERE batch_id IN (
                SELECT id FROM batches WHERE expires_at <= ?
            )""", arrayOf(now.toString())
        )
        // Records of expired batches must be deleted first, because the subquery finds them
        // through the batches rows removed here.
        db.delete("batches", "expires_at <= ?", arrayOf(now.toString()))
        // Only loose records expire by their own expires_at, while batched records expire along
        // with their batch.
        db.delete("records", "batch_id IS NULL AND expires_at <= ?", arrayOf(now.toString()))

        // The caller wakes at the earliest expiry so the purge above can run, and the value is
        // Long.MAX_VALUE when nothing expires.
        var wake = db.rawQuery(
            """SELECT MIN(expires_at) FROM (
                SELECT expires_at FROM batches
                UNION ALL SELECT expires_at FROM records WHERE batch_id IS NULL
            )""", null
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else Long.MAX_VALUE }
        // Expired rows are still purged here, but no batch is returned or created.
        if (!transportReady) return@write Next(wakeAt = wake)
        val batch = db.rawQuery(
            "SELECT id, body, attempts, retry_at FROM batches WHERE rejected_code IS NULL LIMIT 1",
            null
        ).use { if (it.moveToFirst()) Batch(it.getString(0), it.getString(1), it.getInt(2), it.getLong(3)) else null }
        if (batch != null) {
            // A waiting batch blocks new batching until its retry time, so the wake time becomes
            // the earlier of retry_at and any expiry.
            return@write if (batch.retryAt <= now) Next(batch) else Next(wakeAt = minOf(batch.retryAt, wake))
        }

        // Levels are checked in order 0, 1, 2, and the first level that meets a trigger is
        // batched. For example, 10 level-1 records with the oldest queued at t stay unbatched
        // until t+900_000.
        for (level in 0..2) {
            val remaining = unbatched(db, level)
            if (remaining.isEmpty()) continue
            val due = remaining.first().queuedAt + BATCH_WAIT_MS[level]
            // remaining is capped at MAX_BATCH, so one batch takes at most 200 records and the
            // rest wait for a later call.
            if (level == 0 || remaining.size >= BATCH_THRESHOLD || now >= due) {
                return@write Next(createBatch(db, remaining, now, deviceId()))
            }
            wake = minOf(wake, due)
        }
        Next(wakeAt = wake)
    }

    private fun unbatched(db: SQLiteDatabase, level: Int) = db.rawQuery(
        """SELECT id, kind, json, queued_at FROM records
            WHERE priority = ? AND batch_id IS NULL ORDER BY queued_at, id LIMIT $MAX_BATCH""",
        arrayOf(level.toString())
    ).use {
        buildList {
            while (it.moveToNext()) add(Record(it.getLong(0), it.getString(1), it.getString(2), it.getLong(3)))
        }
    }

    /**
     * The body is built once and stored, so every retry resends the same body. retry_at=now makes
     * the batch due at once.
     */
    private fun createBatch(db: SQLiteDatabase, records: List<Record>, now: Long, deviceId: String): Batch {
        val batchId = UUID.randomUUID().toString()
        val events = JSONArray()
        val samples = JSONArray()
        for (record in records) {
            (if (record.kind == "event") events else samples).put(JSONObject(record.json))
            db.execSQL("UPDATE records SET batch_id = ? WHERE id = ?", arrayOf(batchId, record.id))
        }
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("device_type", "phone")
            .put("batch_id", batchId)
            .put("sent_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(Date(now)))
            .put("samples", samples)
            .put("events", events)
            .toString()
        // If any record never expires, the batch never expires. Otherwise the batch takes the
        // earliest record expiry, for example 1_120_000 when the records expire at 1_120_000 and
        // 8_200_000.
        val expires = db.rawQuery(
            "SELECT MIN(expires_at), MAX(expires_at) FROM records WHERE batch_id = ?",
            arrayOf(batchId)
        ).use { it.moveToFirst(); if (it.getLong(1) == Long.MAX_VALUE) Long.MAX_VALUE else it.getLong(0) }
        db.insertOrThrow("batches", null, ContentValues().apply {
            put("id", batchId)
            put("body", body)
            put("attempts", 0)
            put("retry_at", now)
            put("expires_at", expires)
        })
        return Batch(batchId, body, 0, now)
    }

    /** 在同一事务中删除批次及其记录，返回删除的记录数。 */
    fun acknowledge(id: String) = write { db ->
        db.delete("records", "batch_id = ?", arrayOf(id)).also {
            db.delete("batches", "id = ?", arrayOf(id))
        }
    }

    /**
     * next() returns this batch again once now reaches at.
     */
    fun retry(id: String, attempts: Int, at: Long) {
        writableDatabase.execSQL(
            "UPDATE batches SET attempts = ?, retry_at = ? WHERE id = ?", arrayOf(attempts, at, id)
        )
    }

    /**
     * A rejected batch is skipped by next() and counted by rejectedCount(), and it stays until its
     * expires_at passes.
     */
    fun reject(id: String, code: Int) {
        writableDatabase.execSQL(
            "UPDATE batches SET rejected_code = ? WHERE id = ?", arrayOf(code, id)
        )
    }

    /**
     * The transaction commits only if block returns normally, and any exception rolls it back and
     * propagates.
     */
    private fun <T> write(block: (SQLiteDatabase) -> T): T = synchronized(writeLock) {
        val db = writableDatabase
        db.beginTransaction()
        try { block(db).also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }

    data class Batch(val id: String, val body: String, val attempts: Int, val retryAt: Long)
    /**
     * Holds either a batch to send now or a time to call next() again, where Long.MAX_VALUE means
     * nothing is scheduled.
     */
    data class Next(val batch: Batch? = null, val wakeAt: Long = Long.MAX_VALUE)
    private data class Record(val id: Long, val kind: String, val json: String, val queuedAt: Long)

    private val writeLock = Any()

    private companion object {
        /**
         * These are 2 minutes for phone-critical samples and 2 hours for other samples and
         * heartbeats.
         */
        const val PHONE_SAMPLE_AGE_MS = 120_000L
        const val SAMPLE_AGE_MS = 7_200_000L
        const val BATCH_THRESHOLD = 50
        const val MAX_BATCH = 200

        /**
         * Indexed by level: level 0 has no wait, level 1 waits 15 minutes, and level 2 waits 5
         * minutes after the oldest record.
         */
        val BATCH_WAIT_MS = longArrayOf(0L, 15 * 60_000L, 5 * 60_000L)
    }
}
