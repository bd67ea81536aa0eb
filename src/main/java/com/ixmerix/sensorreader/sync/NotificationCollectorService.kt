/*
 * Receives posted notifications, ignores those from packages the shared sync object rejects, and
 * passes each remaining non-summary notification to that object with a title and a deferred
 * supplier of message texts. The supplier, messages, uses the richest form it finds:
 * MessagingStyle messages first, then big text, then inbox lines, then plain text.
 */
package com.ixmerix.sensorreader.sync

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.ixmerix.sensorreader.App

class NotificationCollectorService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!App.sync.isSupportedNotificationPackage(sbn.packageName)) return
        // Group summary notifications are skipped, so only individual notifications are forwarded.
        if ((sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return
        val extras = sbn.notification.extras ?: return
        // A conversation title wins over EXTRA_TITLE. If it is blank, EXTRA_TITLE is used, and if
        // both are missing the title is an empty string.
        val title = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString().orEmpty()
            .ifBlank { extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty() }
        // messages is wrapped in a lambda, so extraction runs only when onNotification calls it.
        App.sync.onNotification(sbn.packageName, title) { messages(sbn) }
    }

    companion object {
        fun messages(sbn: StatusBarNotification): List<ScheduleSync.NoticeText> {
            // runCatching turns any extraction failure into null, which falls through to the
            // extras-based branches below.
            val style = runCatching {
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification)
            }.getOrNull()
            // Only the last 10 messages are kept, each body is capped at 2,000 characters, and
            // blank bodies are dropped.
            val messaged = style?.messages.orEmpty().takeLast(10).mapNotNull { message ->
                val body = message.text?.toString()?.take(2_000).orEmpty()
                val top = sbn.postTime
                // A timestamp outside 1..postTime, such as 0 or a time after posting, is replaced
                // by postTime.
                val messageTime = message.timestamp.takeIf { it in 1..top } ?: top
                body.takeIf { it.isNotBlank() }?.let { ScheduleSync.NoticeText(it, messageTime) }
            }
            if (messaged.isNotEmpty()) return messaged

            val extras = sbn.notification.extras ?: return emptyList()
            val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
            if (big.isNotBlank()) return listOf(ScheduleSync.NoticeText(big, sbn.postTime))
            // Inbox-style lines are joined with newlines into one text.
            val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString("\n").orEmpty()
            if (lines.isNotBlank()) return listOf(ScheduleSync.NoticeText(lines, sbn.postTime))
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            return if (text.isBlank()) emptyList() else listOf(ScheduleSync.NoticeText(text, sbn.postTime))
        }
    }
}
