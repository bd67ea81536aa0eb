/*
 * Supplies one notice text at postedAt, using bigText unless it is blank, otherwise text.
 */
package com.ixmerix.sensorreader.sync

internal class NoticeTextList(
    private val text: String,
    private val bigText: String,
    private val postedAt: Long,
) : () -> List<ScheduleSync.NoticeText> {
    override fun invoke(): List<ScheduleSync.NoticeText> =
        listOf(ScheduleSync.NoticeText(bigText.ifBlank { text }, postedAt))
}
