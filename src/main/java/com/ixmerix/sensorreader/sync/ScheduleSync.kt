/*
 * Turns notification texts, pasted text, ICS files and reviewed voice drafts into cal_event
 * records on App.queue. Notifications are read only from supported packages, and while the
 * whitelist of source keywords is not empty only when the package or title contains one of them.
 * A confident event is queued at level 0; a text that looks like a schedule but needs confirmation
 * is kept in PendingNotices for review. Queued event ids are remembered for 30 days, so the same
 * event is queued once.
 */
package com.ixmerix.sensorreader.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixmerix.sensorreader.App
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class ScheduleSync(context: Context) {
    data class NoticeText(val text: String, val at: Long)

    enum class Submission { QUEUED, DUPLICATE, INVALID, STORAGE_FAILED }

    private val prefs = context.getSharedPreferences("calendar_sync", Context.MODE_PRIVATE)
    private val pending = PendingNotices(context)
    private val main = Handler(Looper.getMainLooper())

    /** A built-in messaging package, or one a whitelist entry names exactly. */
    fun isSupportedNotificationPackage(pkg: String): Boolean = pkg in PACKAGES || pkg in whitelist()

    /** messages is called only once the package and the whitelist accept the notification. */
    fun onNotification(pkg: String, title: String, messages: () -> List<NoticeText>) {
        if (!isSupportedNotificationPackage(pkg)) return
        val entries = whitelist()
        if (entries.isNotEmpty() && entries.none { pkg.contains(it) || title.contains(it) }) return
        messages().forEach { handleText(it.text, "notif:$pkg", it.at) }
    }

    /** The debug form: bigText wins unless blank, posted now. */
    fun onNotification(pkg: String, title: String, text: String, bigText: String) =
        onNotification(pkg, title, NoticeTextList(text, bigText, System.currentTimeMillis()))

    /** Returns true when the text was queued as a new event. */
    fun onManualText(text: String): Boolean = handleText(text, "manual", System.currentTimeMillis())

    /** Blank values are refused (false); an entry already present is kept once. */
    fun addWhitelist(value: String): Boolean {
        val entry = value.trim().ifEmpty { return false }
        val entries = whitelist()
        if (entry !in entries) prefs.edit().putString("whitelist", (entries + entry).joinToString("\n")).apply()
        return true
    }

    fun clearWhitelist() {
        prefs.edit().remove("whitelist").apply()
    }

    /** Entries in the order they were added. */
    fun whitelist(): List<String> = prefs.getString("whitelist", null)?.split('\n')?.filter { it.isNotBlank() }.orEmpty()

    /** Returns how many events the ICS text holds (new or already queued), or -1 for a text without events or a failed queue write. */
    fun onIcsText(text: String, source: String): Int {
        val events = IcsParser.parse(text, source)
        if (events.isEmpty()) return -1
        return if (queue(events) == Submission.STORAGE_FAILED) -1 else events.size
    }

    /** GETs an http(s) url off the main thread, then onIcsText; callback gets its result, or -1 when the fetch fails, on the main thread. */
    fun fetchIcs(url: String, source: String, callback: (Int) -> Unit = {}) {
        Thread {
            val result = try {
                if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) -1 else {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 15_000
                        if (conn.responseCode !in 200..299) -1
                        else onIcsText(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }, source)
                    } finally {
                        conn.disconnect()
                    }
                }
            } catch (_: Exception) {
                -1
            }
            main.post { callback(result) }
        }.start()
    }

    fun pendingNotice(id: String?): PendingNotice? = id?.let { pending.items().firstOrNull { notice -> notice.id == it } }

    fun pendingNotices(): List<PendingNotice> = pending.items()

    fun clearPendingNotices() = pending.clear()

    /** Answers before returning, on the caller's thread; a queued or duplicate review leaves the pending notices. */
    fun submitDraft(event: CalEvent, reviewId: String?, callback: (Submission) -> Unit) {
        val result = if (!isValid(event)) Submission.INVALID else queue(listOf(event))
        if (reviewId != null && (result == Submission.QUEUED || result == Submission.DUPLICATE)) pending.remove(reviewId)
        callback(result)
    }

    private fun handleText(text: String, source: String, at: Long): Boolean {
        val event = CalEvent.extract(text, source, at)
        if (event != null && !event.needsConfirm) return queue(listOf(event)) == Submission.QUEUED
        if (event != null || CalEvent.hasNoticeAgenda(text) && CalEvent.hasNoticeDate(text)) {
            pending.add(source, at, text, text.trim().length > PREVIEW_CHARS)
        }
        return false
    }

    /** Queues the events not queued before in one write; DUPLICATE when none is new. */
    @Synchronized
    private fun queue(events: List<CalEvent>): Submission {
        val now = System.currentTimeMillis()
        val done = submitted(now)
        val fresh = events.filter { it.eventId !in done }.distinctBy { it.eventId }
        if (fresh.isEmpty()) return Submission.DUPLICATE
        if (!App.queue.enqueue(0, *fresh.map { it.toEventJson() }.toTypedArray())) return Submission.STORAGE_FAILED
        val json = JSONObject()
        (done + fresh.associate { it.eventId to now }).forEach { json.put(it.key, it.value) }
        prefs.edit().putString("submitted", json.toString()).apply()
        return Submission.QUEUED
    }

    private fun submitted(now: Long): Map<String, Long> {
        val json = try {
            JSONObject(prefs.getString("submitted", "{}") ?: "{}")
        } catch (_: JSONException) {
            return emptyMap()
        }
        return json.keys().asSequence().associateWith { json.optLong(it) }.filterNot(ExpiredHandledFilter(now))
    }

    /** The voice rules: a title within 40 characters, a start before its end and, for a timed event, after now. */
    private fun isValid(event: CalEvent): Boolean {
        val format = SimpleDateFormat(if (event.allDay) "yyyy-MM-dd" else "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
        format.isLenient = false
        val start = runCatching { format.parse(event.startAt) }.getOrNull() ?: return false
        val end = runCatching { format.parse(event.endAt) }.getOrNull() ?: return false
        return event.kind == "add" && event.title.isNotBlank() && event.title.length <= 40 &&
            event.raw.length <= 200 && end.after(start) && (event.allDay || start.time > System.currentTimeMillis())
    }

    private companion object {
        const val PREVIEW_CHARS = 180
        val PACKAGES = setOf(
            "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.wework", "com.alibaba.android.rimet",
            "com.ss.android.lark", "com.android.mms", "com.google.android.apps.messaging",
        )
    }
}
