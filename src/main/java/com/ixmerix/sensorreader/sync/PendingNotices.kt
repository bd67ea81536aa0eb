/*
 * Persists up to 20 recent notification previews as a JSON array in a private SharedPreferences
 * file, along with a map of handled ids to post times. add masks and shortens the text, hashes it
 * into an id, and refuses stale posts, duplicates and ids already handled. remove moves an item
 * into the handled map, so the same preview cannot be re-added. Every public method is
 * synchronized and reads through items, which drops entries older than two days and rewrites
 * storage when any are dropped.
 */
package com.ixmerix.sensorreader.sync

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PendingNotices(context: Context) {
    private val prefs = context.getSharedPreferences("calendar_pending_notices", Context.MODE_PRIVATE)

    @Synchronized
    fun items(now: Long = System.currentTimeMillis()): List<PendingNotice> {
        val raw = read()
        // Future posts with a negative age are dropped too. For example, a post three days old is
        // older than 172,800,000 ms and is removed.
        val kept = raw.filter { now - it.postedAt in 0..MAX_AGE_MS }
        if (kept.size != raw.size) save(kept)
        return kept
    }

    @Synchronized
    fun add(source: String, postedAt: Long, content: String, truncated: Boolean) {
        val old = items()
        if (System.currentTimeMillis() - postedAt !in 0..MAX_AGE_MS) return
        // The preview is masked, has links replaced and is cut to 180 characters. If it ends up
        // blank, add returns without saving.
        val preview = CalEvent.mask(content.trim()).replace(LINK, "[链接]").take(180).ifBlank { return }
        // The id hashes source, time and preview, so an identical post yields the same id and is
        // rejected below.
        val id = CalEvent.sha1("$source|$postedAt|$preview")
        if (old.any { it.id == id }) return
        if (id in handled()) return
        // The list is sorted newest first and capped at 20, so the oldest entries fall off.
        save((old + PendingNotice(id, source, postedAt, preview, truncated)).sortedByDescending { it.postedAt }.take(20))
    }

    @Synchronized
    fun remove(id: String) {
        val items = items()
        val remove = items.firstOrNull { it.id == id } ?: return
        val handled = handled().toMutableMap()
        handled[id] = remove.postedAt
        // The handled map keeps at most the 64 newest entries by post time. handled() has already
        // dropped entries older than two days.
        val kept = handled.entries
            .sortedByDescending { it.value }
            .take(64)
        save(items.filterNot { it.id == id }, JSONObject().also { json -> kept.forEach { json.put(it.key, it.value) } })
    }

    @Synchronized
    fun clear() {
        save(emptyList())
    }

    private fun read(): List<PendingNotice> {
        val raw = prefs.getString("items", null) ?: return emptyList()
        return try {
            JSONArray(raw).let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { item ->
                        val id = item.optString("id")
                        val source = item.optString("source")
                        val preview = item.optString("preview")
                        // Entries missing an id, source or preview are skipped. A missing "at"
                        // reads as 0, which items then discards as expired.
                        if (id.isBlank() || source.isBlank() || preview.isBlank()) return@mapNotNull null
                        PendingNotice(id, source, item.optLong("at"), preview, item.optBoolean("truncated"))
                    }
                }
            }
        } catch (_: JSONException) {
            // Unparseable JSON deletes the stored items rather than failing every later read.
            prefs.edit().remove("items").apply()
            emptyList()
        }
    }

    private fun save(items: List<PendingNotice>, handled: JSONObject? = null) {
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject().put("id", it.id).put("source", it.source).put("at", it.postedAt).put("preview", it.preview).put("truncated", it.truncated))
        }
        // The handled map is written only when one is passed, so add and clear leave it unchanged.
        prefs.edit().putString("items", array.toString()).also { editor -> handled?.let { editor.putString("handled", it.toString()) } }.apply()
    }

    private fun handled(): Map<String, Long> {
        val now = System.currentTimeMillis()
        val json = try {
            JSONObject(prefs.getString("handled", "{}") ?: "{}")
        } catch (_: JSONException) {
            // An unreadable handled map is treated as empty but is left in storage.
            return emptyMap()
        }
        return json.keys().asSequence().map { it to json.optLong(it) }
            .filter { now - it.second in 0..MAX_AGE_MS }
            .toMap()
    }

    private companion object {
        /**
         * Two days, which is 172,800,000 ms.
         */
        const val MAX_AGE_MS = 2 * 24 * 60 * 60 * 1_000L
        val LINK = Regex("https?://[^\\s，。；]+", RegexOption.IGNORE_CASE)
    }
}
