package com.ixmerix.sensorreader.sync

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object IcsParser {
    private data class Recurrence(
        val freq: String,
        val interval: Int,
        val count: Int,
        val until: Date?,
        val byDays: List<Int>,
        val wkst: Int,
    )

    private const val MAX_OCCURRENCES_PER_EVENT = 400
    private const val MAX_ITERATIONS = 600

    private val outputZone = TimeZone.getTimeZone("Asia/Shanghai")
    private val utcZone = TimeZone.getTimeZone("UTC")
    private val knownZones = TimeZone.getAvailableIDs().toSet()
    private val supported = setOf("SUMMARY", "DTSTART", "DTEND", "LOCATION", "STATUS", "RRULE", "EXDATE")
    private val datePattern = Regex("\\d{8}")
    private val timePattern = Regex("\\d{8}T\\d{6}Z?")
    private val escape = Regex("\\\\([n\\\\;,])")
    private val weekdayOffset = mapOf("SU" to 1, "MO" to 2, "TU" to 3, "WE" to 4, "TH" to 5, "FR" to 6, "SA" to 7)

    fun parse(ics: String, source: String): List<CalEvent> {
        val out = mutableListOf<CalEvent>()
        var current: MutableMap<String, Property>? = null
        // Depth of components nested inside the current VEVENT (e.g. VALARM); their properties are skipped.
        var nestedDepth = 0

        for (line in unfoldedLines(ics)) {
            when {
                line.equals("BEGIN:VEVENT", ignoreCase = true) -> {
                    current = mutableMapOf()
                    nestedDepth = 0
                }
                line.equals("END:VEVENT", ignoreCase = true) -> {
                    if (nestedDepth == 0) current?.let { out += parseEvent(it, source) }
                    current = null
                    nestedDepth = 0
                }
                current == null -> Unit
                line.startsWith("BEGIN:", ignoreCase = true) -> nestedDepth++
                line.startsWith("END:", ignoreCase = true) -> if (nestedDepth > 0) nestedDepth--
                nestedDepth == 0 -> addProperty(line, current)
            }
        }
        return out
    }

    private fun unfoldedLines(ics: String): List<String> {
        val result = mutableListOf<StringBuilder>()
        for (raw in ics.lineSequence()) {
            if (result.isNotEmpty() && (raw.startsWith(' ') || raw.startsWith('\t'))) {
                result.last().append(raw, 1, raw.length)
            } else {
                result += StringBuilder(raw)
            }
        }
        return result.map { it.toString() }
    }

    private fun addProperty(line: String, properties: MutableMap<String, Property>) {
        val fields = mutableListOf<String>()
        var start = 0
        var inQuotes = false
        var end = -1
        for (i in line.indices) {
            val character = line[i]
            if (character == '"') inQuotes = !inQuotes
            if (!inQuotes && (character == ';' || character == ':')) {
                fields += line.substring(start, i)
                if (character == ':') {
                    end = i
                    break
                }
                start = i + 1
            }
        }
        if (end < 0) return
        val name = fields.first().uppercase()
        if (name !in supported) return
        val parameters = fields.drop(1).associate {
            val key = it.substringBefore('=').uppercase()
            key to it.substringAfter('=', "").trim('"')
        }
        properties[name] = Property(parameters, line.substring(end + 1))
    }

    private fun parseEvent(p: Map<String, Property>, source: String): List<CalEvent> {
        val title = p["SUMMARY"]?.value?.unescape()?.trim().orEmpty()
        if (title.isEmpty()) return emptyList()

        val start = p["DTSTART"]?.value ?: return emptyList()
        val allDay = start.matches(datePattern)
        val startDate = p["DTSTART"]?.parseDate(allDay) ?: return emptyList()
        val endProperty = p["DTEND"]
        val endDate = if (endProperty != null) {
            endProperty.parseDate(allDay) ?: return emptyList()
        } else {
            val calendar = Calendar.getInstance(outputZone)
            calendar.time = startDate
            calendar.add(if (allDay) Calendar.DATE else Calendar.HOUR_OF_DAY, 1)
            calendar.time
        }
        if (!endDate.after(startDate)) return emptyList()

        val durationMs = endDate.time - startDate.time
        val pattern = if (allDay) "yyyy-MM-dd" else "yyyy-MM-dd'T'HH:mm:ssXXX"
        val formatter = dateFormat(pattern, outputZone)
        val kind = if (p["STATUS"]?.value.equals("CANCELLED", ignoreCase = true)) "cancel" else "add"
        val rule = p["RRULE"]?.let { parseRrule(it, allDay) }
        val exdates = p["EXDATE"]?.parseExdates(allDay)
        // Recurrences step through the days of the start's own time zone.
        val zone = p["DTSTART"]?.parameters?.get("TZID")?.let(TimeZone::getTimeZone) ?: outputZone
        val startDates = if (rule == null) listOf(startDate) else expand(rule, startDate, allDay, exdates, zone)

        return startDates.map { occurrenceStart ->
            val date = formatter.format(occurrenceStart)
            CalEvent(
                kind = kind,
                source = source,
                title = CalEvent.mask(title).take(40),
                startAt = date,
                endAt = formatter.format(Date(occurrenceStart.time + durationMs)),
                allDay = allDay,
                location = CalEvent.mask(p["LOCATION"]?.value.orEmpty().unescape()).take(40),
                raw = CalEvent.mask(title).take(200),
                confidence = 0.95f,
                needsConfirm = false,
                eventId = CalEvent.sha1("$source|$title|$date"),
            )
        }
    }

    private fun parseRrule(prop: Property, allDay: Boolean): Recurrence? {
        var freq = ""
        var interval = 1
        var count = -1
        var until: Date? = null
        val byDays = mutableListOf<Int>()
        var wkst = 2

        for (part in prop.value.split(';')) {
            val eq = part.indexOf('=')
            if (eq < 0) continue
            val key = part.substring(0, eq).uppercase()
            val value = part.substring(eq + 1)
            when (key) {
                "FREQ" -> freq = value.uppercase()
                "INTERVAL" -> interval = value.toIntOrNull()?.coerceAtLeast(1) ?: 1
                "COUNT" -> count = value.toIntOrNull()?.coerceAtLeast(0) ?: -1
                "UNTIL" -> until = parseUntil(value, prop.parameters["TZID"], allDay)
                "BYDAY" -> {
                    value.split(',').forEach { item ->
                        weekdayOffset[item.uppercase()]?.let(byDays::add)
                    }
                }
                "WKST" -> wkst = weekdayOffset[value.uppercase()] ?: 2
            }
        }
        return if (freq == "WEEKLY" || freq == "DAILY") Recurrence(freq, interval, count, until, byDays.distinct(), wkst) else null
    }

    private fun parseUntil(value: String, zoneId: String?, allDay: Boolean): Date? {
        val zone = if (allDay) {
            if (zoneId != null || !value.matches(datePattern)) return null
            outputZone
        } else if (value.endsWith('Z')) {
            if (zoneId != null) return null
            utcZone
        } else {
            if (zoneId != null && zoneId !in knownZones) return null
            zoneId?.let(TimeZone::getTimeZone) ?: outputZone
        }
        val position = ParsePosition(0)
        val result = dateFormat("${if (allDay) "yyyyMMdd" else "yyyyMMdd'T'HHmmss"}${if (value.endsWith('Z')) "'Z'" else ""}", zone).parse(value, position)
        return result.takeIf { position.index == value.length }
    }

    private fun Property.parseExdates(allDay: Boolean): Set<Long>? {
        val zoneId = parameters["TZID"]
        val type = parameters["VALUE"]?.uppercase()
        val values = linkedSetOf<Long>()
        for (raw in value.split(',')) {
            val zone = when {
                allDay || type == "DATE" -> {
                    if (zoneId != null || !raw.matches(datePattern)) continue
                    outputZone
                }
                raw.endsWith('Z') -> utcZone
                zoneId != null && zoneId in knownZones -> TimeZone.getTimeZone(zoneId)
                else -> outputZone
            }
            val position = ParsePosition(0)
            val date = dateFormat("${if (allDay || type == "DATE") "yyyyMMdd" else "yyyyMMdd'T'HHmmss"}${if (raw.endsWith('Z')) "'Z'" else ""}", zone).parse(raw, position)
            if (date != null && position.index == raw.length) values += date.time
        }
        return values.takeIf { it.isNotEmpty() }
    }

    private fun expand(rule: Recurrence, first: Date, allDay: Boolean, exdates: Set<Long>?, zone: TimeZone): List<Date> {
        val out = mutableListOf<Date>()
        var seen = 0

        // Returns true once the expansion must stop.
        fun emit(value: Date): Boolean {
            if (!value.within(rule)) return true
            seen++
            if (!allDay.isExcluded(value, exdates)) out += value
            if (rule.count > 0 && seen >= rule.count) return true
            return out.size >= MAX_OCCURRENCES_PER_EVENT
        }

        // Adds calendar days, so the wall-clock time holds across a daylight-saving change.
        fun Date.plusDays(days: Long): Date = GregorianCalendar(zone).also { it.time = this; it.add(Calendar.DATE, days.toInt()) }.time

        if (rule.freq == "WEEKLY") {
            val days = rule.byDays.ifEmpty { listOf(GregorianCalendar(zone).also { it.time = first }.get(Calendar.DAY_OF_WEEK)) }
                .sortedBy { (it - rule.wkst + 7) % 7 }
            val weekStart = first.startOfWeek(rule.wkst, zone)
            for (week in 0 until MAX_ITERATIONS) {
                val base = week.toLong() * rule.interval * 7L
                for (day in days) {
                    val value = weekStart.plusDays(base + (day - rule.wkst + 7) % 7)
                    if (value.time >= first.time && emit(value)) return out
                }
            }
        } else if (rule.freq == "DAILY") {
            for (step in 0 until MAX_ITERATIONS) {
                if (emit(first.plusDays(step.toLong() * rule.interval))) return out
            }
        }
        return out
    }

    private fun Boolean.isExcluded(value: Date, exdates: Set<Long>?): Boolean {
        if (exdates == null) return false
        val key = if (this) value.startOfDay().time else value.time
        return key in exdates
    }

    private fun Date.within(rule: Recurrence): Boolean = rule.until == null || time <= rule.until.time

    private fun Date.startOfWeek(wkst: Int, zone: TimeZone): Date {
        val calendar = Calendar.getInstance(zone)
        calendar.time = this
        val offset = (calendar.get(Calendar.DAY_OF_WEEK) - wkst + 7) % 7
        calendar.add(Calendar.DATE, -offset)
        return calendar.time
    }

    private fun Date.startOfDay(): Date {
        val calendar = Calendar.getInstance(outputZone)
        calendar.time = this
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    private fun Property.parseDate(allDay: Boolean): Date? {
        val zoneId = parameters["TZID"]
        val type = parameters["VALUE"]?.uppercase()
        if (allDay) {
            if ((type != null && type != "DATE") || zoneId != null || !value.matches(datePattern)) return null
            val position = ParsePosition(0)
            val result = dateFormat("yyyyMMdd", outputZone).parse(value, position)
            return result.takeIf { position.index == value.length }
        }
        if (type != null && type != "DATE-TIME" || !value.matches(timePattern)) return null
        val zone = when {
            value.endsWith('Z') -> {
                if (zoneId != null) return null
                utcZone
            }
            zoneId != null && zoneId !in knownZones -> return null
            else -> zoneId?.let(TimeZone::getTimeZone) ?: outputZone
        }
        val position = ParsePosition(0)
        val result = dateFormat("yyyyMMdd'T'HHmmss${if (value.endsWith('Z')) "'Z'" else ""}", zone).parse(value, position)
        return result.takeIf { position.index == value.length }
    }

    private fun dateFormat(pattern: String, zone: TimeZone): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.ROOT).also {
            it.timeZone = zone
            it.isLenient = false
        }

    private fun String.unescape(): String = escape.replace(this) { match ->
        when (val value = match.groupValues[1]) {
            "n" -> "\n"
            else -> value
        }
    }

    private data class Property(val parameters: Map<String, String>, val value: String)
}
