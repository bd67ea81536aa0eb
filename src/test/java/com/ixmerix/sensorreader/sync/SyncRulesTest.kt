/*
 * Robolectric tests of the schedule-sync rules. They cover how CalEvent turns notice texts and
 * spoken sentences into events with ISO-8601 start times, how App.sync reports a draft submitted
 * twice, and how IcsParser expands weekly recurrence rules. Notice extraction gets a fixed
 * reference instant and zone, so relative words resolve against a known date. Voice extraction
 * uses the current clock, so those checks look only at time-of-day parts or at sentences that give
 * a full date.
 */
package com.ixmerix.sensorreader.sync

import com.ixmerix.sensorreader.App
import java.io.File
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val zone = TimeZone.getTimeZone("Asia/Shanghai")
    /**
     * GregorianCalendar months count from zero, so 11 is December and the reference is 2026-12-24
     * 09:00 at UTC+8. clear() first drops the seconds and milliseconds the calendar would
     * otherwise take from the current time.
     */
    private val reference = GregorianCalendar(zone).apply { clear(); set(2026, 11, 24, 9, 0) }.timeInMillis

    @Test
    fun sameDraftSubmittedTwiceIsQueuedThenDuplicate() {
        val event = CalEvent.extractVoice("明天下午三点在图书馆开会", System.currentTimeMillis())!!
        val results = mutableListOf<ScheduleSync.Submission>()
        // The results are collected through the callback, so the assertion below needs both
        // callbacks to have fired before repeat returns.
        repeat(2) { App.sync.submitDraft(event, null) { results += it } }
        assertEquals(listOf(ScheduleSync.Submission.QUEUED, ScheduleSync.Submission.DUPLICATE), results)
    }

    @Test
    fun noticeTextsGiveDatesTimesAndPlaces() {
        val exam = CalEvent.extract("2027-03-05 9:00 考试", "t", reference, zone)!!
        assertEquals("2027-03-05T09:00:00+08:00", exam.startAt)
        val group = CalEvent.extract("3月5日 14:30 在图书馆组会", "t", reference, zone)!!
        // The text gives no year, so only the month-day and time are checked.
        assertTrue(group.startAt, group.startAt.endsWith("-03-05T14:30:00+08:00"))
        assertEquals("图书馆", group.location)
        assertTrue(group.eventId.matches(Regex("[0-9a-f]{40}")))
        // A text that says tomorrow's meeting may be moved still yields an event, but one flagged
        // for confirmation. A plain remark about the weather yields no event at all.
        assertTrue(CalEvent.extract("明天的会议可能改期", "t", reference, zone)!!.needsConfirm)
        assertNull(CalEvent.extract("今天天气不错", "t", reference, zone))
    }

    @Test
    fun spokenFormsAreNormalised() {
        val now = System.currentTimeMillis()
        assertTrue(CalEvent.extractVoice("提醒我明早八点开会", now)!!.let { it.title == "开会" && it.startAt.contains("T08:00") })
        // The year is written in Chinese numerals, and "half past two in the afternoon" becomes
        // 14:30.
        assertTrue(CalEvent.extractVoice("二〇三〇年三月五日下午两点半考试", now)!!.startAt.startsWith("2030-03-05T14:30"))
        assertTrue(CalEvent.extractVoice("下周三上午十点一刻交作业", now)!!.startAt.contains("T10:15"))
        // A request that repeats every day gives null rather than a single event.
        assertNull(CalEvent.extractVoice("每天早上八点提醒我开会", now))
    }

    @Test
    fun weeklyRuleHonoursCountAndExdateAndBadFileGivesNothing() {
        // The .ics paths are relative to the directory the tests run from.
        val events = IcsParser.parse(File("stubs/ics/weekly.ics").readText(), "ics:t")
        assertEquals(4, events.size)
        assertEquals(3, events.count { it.title == "周例会" && it.location == "3号会议室" })
        assertTrue(events.none { it.startAt.startsWith("2027-01-11") })
        assertEquals(-1, App.sync.onIcsText(File("stubs/ics/bad.ics").readText(), "ics:bad"))
        // Monday and Wednesday 20:00 in New York fall on Tuesday and Thursday mornings in Shanghai.
        val evening = IcsParser.parse("BEGIN:VEVENT\nSUMMARY:晚课\nDTSTART;TZID=America/New_York:20270104T200000\n" +
            "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=3\nEND:VEVENT", "ics:t")
        // New York is at UTC-5 in January, so 20:00 there is 01:00 UTC the next day, which is
        // 09:00 at +08:00. With COUNT=3 the occurrences are Mon Jan 4, Wed Jan 6 and Mon Jan 11 in
        // New York, which become Jan 5, 7 and 12 in Shanghai.
        assertEquals(listOf("2027-01-05T09:00:00+08:00", "2027-01-07T09:00:00+08:00", "2027-01-12T09:00:00+08:00"), evening.map { it.startAt })
    }
}
