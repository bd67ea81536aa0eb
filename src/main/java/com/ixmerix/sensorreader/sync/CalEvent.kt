package com.ixmerix.sensorreader.sync

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 日程文本规则抽取。
 *
 * 两种输入：
 *   - 通知文本 → extract (voiceMode=false)：需要日期或钟点；没有日程动作词时日期与钟点都必须在。
 *   - 语音转写 → extractVoice (voiceMode=true)：日期与钟点都必须在且各只出现一次，
 *     丢弃改期/取消句与重复、相对提醒；标题不能为空，时间必须晚于参考时刻。
 *
 * confidence < 0.6 时 needsConfirm 为 true。raw 只保留脱敏后的前 200 字。
 */
data class CalEvent(
    val kind: String,          // add
    val source: String,
    val title: String,
    val startAt: String,       // yyyy-MM-dd 或带偏移时间
    val endAt: String,
    val allDay: Boolean,
    val location: String,
    val raw: String,           // 脱敏原文，≤200 字
    val confidence: Float,     // ≤1
    val needsConfirm: Boolean, // 未封顶的 confidence < 0.6
    val eventId: String,       // SHA-1(source|title|startAt) 去重键
) {
    fun toEventJson(includeRawText: Boolean = false): JSONObject =
        JSONObject()
            .put("type", "cal_event")
            .put("kind", kind)
            .put("source", source)
            .put("event_id", eventId)
            .put("title", title)
            .put("start_at", startAt)
            .put("end_at", endAt)
            .put("all_day", allDay)
            .put("location", location)
            .put("raw", if (includeRawText) raw else "")
            .put("confidence", confidence)
            .put("needs_confirm", needsConfirm)

    companion object {
        /** 脱敏：识别与 raw 共用 */
        fun mask(text: String): String = PRIVATE_RE.replace(text, "***")
        private val PRIVATE_RE = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}|(?<!\\d)(?:1[3-9]\\d{9}|\\d{17}[\\dXx]|\\d{16,19})(?!\\d)")

        /** 语音入口默认来源 */
        const val VOICE_SOURCE = "voice_assistant"

        fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") {
                "%02x".format(it)
            }

        /** 规则抽取一条日程；不像日程通知返回 null */
        fun extract(
            textIn: String,
            source: String,
            referenceMillis: Long = System.currentTimeMillis(),
            timeZone: TimeZone = TimeZone.getDefault(),
        ): CalEvent? = extractText(textIn, source, referenceMillis, timeZone, voiceMode = false)

        /** 语音入口，来源为 voice_assistant */
        internal fun extractVoice(text: String, referenceMillis: Long): CalEvent? =
            extractVoice(text, referenceMillis, VOICE_SOURCE)

        /** 语音入口：先规范化口语数字与日期，再按语音规则抽取；否则 null */
        internal fun extractVoice(text: String, referenceMillis: Long, source: String): CalEvent? {
            val normalized = normalizeVoice(text.take(2000))
            return extractText(normalized, source, referenceMillis, TimeZone.getDefault(), voiceMode = true)
        }

        /** 含至少一个日程动作词 */
        internal fun hasNoticeAgenda(text: String): Boolean = VERB_RE.containsMatchIn(text)

        /** 规范化后含可识别的日期 */
        internal fun hasNoticeDate(text: String): Boolean {
            return DATE_TIME.containsMatchIn(normalizeVoice(text))
        }

        /** 规范化后含日期或语音钟点提示 */
        internal fun mentionsVoiceTime(text: String): Boolean {
            val t = normalizeVoice(text.take(2000))
            return DATE_TIME.containsMatchIn(t) || VOICE_CLOCK_HINT.containsMatchIn(t)
        }

        private fun extractText(
            textIn: String,
            source: String,
            referenceMillis: Long,
            timeZone: TimeZone,
            voiceMode: Boolean,
        ): CalEvent? {
            val text = textIn.trim().take(2000)
            if (text.length < 4) return null
            val m = DATE_TIME.find(text)
            val day = m?.groups?.get(1)?.value
            val clock = if (voiceMode) {
                VOICE_CLOCK.find(text)?.value
            } else {
                m?.groups?.get(2)?.value ?: CLOCK_ONLY.find(text)?.value
            }
            if (day == null && clock == null) return null

            // 语音：日期与钟点必须都在且各只命中一次；改期、取消与不支持的提醒一律丢弃
            if (voiceMode) {
                if (day == null || clock == null) return null
                if (CHANGE_RE.containsMatchIn(text)) return null
                if (VOICE_UNSUPPORTED.containsMatchIn(text)) return null
                if (DATE_TIME.findAll(text).take(2).count() != 1) return null
                if (VOICE_CLOCK.findAll(text).take(2).count() != 1) return null
                // 完整日期紧邻其他数字时视为误命中
                if (FULL_DATE.matches(day)) {
                    if (text.getOrNull(requireNotNull(m).range.first - 1)?.isDigit() == true) return null
                    if (text.getOrNull(requireNotNull(m).range.first + day.length)?.isDigit() == true) return null
                }
            }
            val hasVerb = VERB_RE.containsMatchIn(text)
            if (!hasVerb && (day == null || clock == null)) return null

            val loc = LOC_LABEL_RE.find(text)?.groupValues?.get(1)
                ?: LOC_AT_RE.find(text)?.groupValues?.get(1)

            // 标题：原文去掉日期与钟点后脱敏；语音再去掉发起语
            val fullTitle = mask(
                text
                    .replace(DATE_TIME, " ")
                    .replace(CLOCK_ONLY, " "),
            )
                .replace(Regex("\\s+"), " ")
                .trim(' ', '，', ',', '。', '、', '：', ':', '；', ';', '的')
                .let { raw -> if (voiceMode) VOICE_REQUEST.replaceFirst(raw, "").trim(' ', '，', ',', '。', '、', '：', ':', '；', ';', '的') else raw }
            val title = fullTitle.take(40)

            val startCal = resolveStart(day, clock, referenceMillis, timeZone, voiceMode)
                ?: return null
            // 语音：标题不能为空，时间必须晚于参考时刻
            if (voiceMode && (fullTitle == "" || startCal.timeInMillis <= referenceMillis)) return null

            // 没有钟点即全天事件
            val allDay = clock == null
            val endCal = startCal.clone() as Calendar
            endCal.add(if (allDay) Calendar.DAY_OF_YEAR else Calendar.HOUR_OF_DAY, 1)

            val pattern = if (allDay) "yyyy-MM-dd" else "yyyy-MM-dd'T'HH:mm:ssXXX"
            val fmt = SimpleDateFormat(pattern, Locale.ROOT)
            fmt.timeZone = timeZone

            val startVal = fmt.format(startCal.time)
            val endVal = fmt.format(endCal.time)

            var confidence = if (hasVerb) 0.75f else 0.6f
            if (!loc.isNullOrEmpty()) confidence += 0.15f
            if (day != null && (FULL_DATE.matches(day) || MONTH_DAY.matches(day))) confidence += 0.1f
            // 通知缺动作词、缺日期、含改期词或标题为空时压到 0.55
            if (!voiceMode && (!hasVerb || day == null || CHANGE_RE.containsMatchIn(text) || fullTitle == "")) {
                confidence = minOf(confidence, 0.55f)
            }

            return CalEvent(
                kind = "add",
                source = source,
                title = title,
                startAt = startVal,
                endAt = endVal,
                allDay = allDay,
                location = mask(loc.orEmpty()).take(40),
                raw = mask(text).take(200),
                confidence = confidence.coerceAtMost(1f),
                needsConfirm = confidence < 0.6f,
                eventId = sha1("$source|$fullTitle|$startVal"),
            )
        }

        // 日程动作词
        private val VERB_RE = Regex(
            "开会|会议|集合|上课|考试|讲座|培训" +
                    "|截止|提交|答辩|面试|自习|见面|打卡|值班" +
                    "|例会|组会|预约|报名" +
                    "|交表|交作业" +
                    "|讨论|实验" +
                    "|放假|聚餐",
        )

        private const val SPOKEN_NUMBER = "(?:\\d{1,2}|[一二两三四五六七八九]?十[零〇一二两三四五六七八九]?|[零〇一二两三四五六七八九]{1,2})"
        private const val CHINESE_DIGIT = "[零〇一二两三四五六七八九]"
        private const val PERIOD = "上午|下午|晚上|早上|傍晚|中午|凌晨"
        private const val DATE = "\\d{4}[-/年]\\d{1,2}[-/月]\\d{1,2}[日号]?|\\d{1,2}月\\d{1,2}[日号]|大后天|今天|明天|后天|(?:下下|下)?(?:周|星期|礼拜)[一二三四五六日天]"
        private const val CLOCK = "(?:$PERIOD)?\\d{1,2}(?:[:：]\\d{2}|[点时](?:半|\\d{1,2}分?)?)"

        private val DATE_TIME = Regex("($DATE)\\s*($CLOCK)?")
        private val CLOCK_ONLY = Regex("$CLOCK")
        private val CLOCK_PARTS = Regex("($PERIOD)?(\\d{1,2})(?:[:：](\\d{2})|[点时](半|\\d{1,2})?分?)")
        private val FULL_DATE = Regex("(\\d{4})[-/年](\\d{1,2})[-/月](\\d{1,2})[日号]?")
        private val MONTH_DAY = Regex("(\\d{1,2})月(\\d{1,2})[日号]")
        // 地点：「地点：…」式的 LOC_LABEL_RE 优先，其次「在…」式的 LOC_AT_RE，取捕获组 1
        private val LOC_LABEL_RE = Regex("(?:地点|地址|会议室|教室)[:：]\\s*([^\\s，。,；;！!]{1,40})")
        private val LOC_AT_RE = Regex("(?<![现正存实所])在([^\\s，。,；;！!]{1,20}?)(?:(?:${VERB_RE.pattern})(?![室厅楼])|[\\s，。,；;！!]|$)")

        private val CHANGE_RE = Regex(
            "取消|改期|改到|推迟|延期|待定|可能|暂定" +
                "|不用|无需|别去|不再|不(?:${VERB_RE.pattern})",
        )
        private val VOICE_UNSUPPORTED = Regex("不要提醒|别提醒|停止提醒|撤销|每[一1]?天|每日|每晚|每早|每(?:个)?(?:周|星期|月|年)|每隔|工作日|定期|重复提醒|提前|延后|延迟|(?:小时|分钟|秒|天|周)(?:之)?[前后]|(?:半天|半小时|半个小时)[前后]")
        private val SPOKEN_RELATIVE_DAY = Regex("(今|明|后)(晚|早|晨)")
        private val SPOKEN_DAY = Regex("($SPOKEN_NUMBER)月($SPOKEN_NUMBER)[日号]")
        private val WEEKDAY_CLOCK = Regex("(?:周|星期|礼拜)[一二三四五六日天](?=$CHINESE_DIGIT|十)")
        private val VOICE_CLOCK = Regex("(?:$PERIOD)?\\d{1,2}:\\d{2}")
        private val VOICE_CLOCK_HINT = Regex("\\d{1,2}[:：]\\d{2}|\\d{1,2}[点时]")
        private val VOICE_REQUEST = Regex("^(?:(?:请|麻烦)你?)?(?:[帮给替]我)?(?:提醒我?一下|提醒我?|记得|别忘了|记一下)[\\s，,：:]*")

        /** 语音转写规范化：全角数字转半角，口语日期与钟点改写为数字形式 */
        private fun normalizeVoice(input: String): String {
            val halfWidth = input.map { ch ->
                if (ch in '０'..'９') '0' + (ch - '０') else ch
            }.joinToString("")
            val relativeDay = SPOKEN_RELATIVE_DAY.replace(halfWidth) { match ->
                (if (match.groupValues[1] == "今") "今天" else match.groupValues[1] + "天") +
                    (if (match.groupValues[2] == "晚") "晚上" else "早上")
            }
            val yearDate = SPOKEN_YEAR.replace(relativeDay) { match ->
                val year = match.groupValues[1].map { ch -> if (ch.isDigit()) ch else chineseDigit(ch).digitToChar() }
                    .joinToString("")
                val month = spokenNumber(match.groupValues[2])
                val day = spokenNumber(match.groupValues[3])
                "$year-$month-$day"
            }
            val cleanedDay = SPOKEN_DAY.replace(yearDate) { match ->
                val month = spokenNumber(match.groupValues[1])
                val day = spokenNumber(match.groupValues[2])
                month.toString() + "月" + day + "日"
            }
            val agendaSeparated = WEEKDAY_CLOCK.replace(cleanedDay) { it.value + " " }
            return SPOKEN_CLOCK.replace(agendaSeparated) { match ->
                val mark = match.groupValues[2].removeSuffix("分").trim()
                // 分钟词直接换算，其余按口语数字解析
                val minute = when (mark) {
                    "" -> 0
                    "半" -> 30
                    "一刻" -> 15
                    "三刻" -> 45
                    else -> spokenNumber(mark)
                }
                String.format(Locale.ROOT, "%d:%02d", spokenNumber(match.groupValues[1]), minute)
            }
        }

        private val SPOKEN_YEAR = Regex("((?:\\d|$CHINESE_DIGIT){4})年($SPOKEN_NUMBER)月($SPOKEN_NUMBER)[日号]")
        private val SPOKEN_CLOCK = Regex("($SPOKEN_NUMBER)(?:点钟?|[:：])(一刻|三刻|半|${SPOKEN_NUMBER}分?)?")

        /**
         * 解析一个口语数字：阿拉伯数字直接转换；含「十」时按十位与个位计算，
         * 否则逐位拼接中文数字。"十三" -> 13。
         */
        private fun spokenNumber(text: String): Int {
            text.toIntOrNull()?.let { return it }
            val tenAt = text.indexOf('十')
            if (tenAt == -1) return text.fold(0) { value, ch -> value * 10 + chineseDigit(ch) }
            val tens = if (tenAt == 0) 1 else chineseDigit(text[tenAt - 1])
            val ones = if (tenAt == text.lastIndex) 0 else chineseDigit(text[tenAt + 1])
            return tens * 10 + ones
        }

        private fun chineseDigit(c: Char): Int = when (c) {
            '〇' -> 0
            '两' -> 2
            else -> "零一二三四五六七八九".indexOf(c)
        }

        /** 由日期与钟点得出开始时间；钟点或日期不合法时返回 null */
        private fun resolveStart(
            dateTok: String?,
            clockVal: String?,
            referenceMillis: Long,
            timeZone: TimeZone,
            voiceMode: Boolean,
        ): Calendar? {
            val cal = GregorianCalendar(timeZone, Locale.ROOT).apply {
                timeInMillis = referenceMillis
                isLenient = false     // 越界日期直接判废
            }
            val iso = dateTok?.let { FULL_DATE.matchEntire(it) }
            val monthDay = dateTok?.let { MONTH_DAY.matchEntire(it) }
            when {
                iso != null -> cal.set(
                    iso.groupValues[1].toInt(),
                    iso.groupValues[2].toInt() - 1,
                    iso.groupValues[3].toInt(),
                )
                monthDay != null -> cal.set(
                    cal.get(Calendar.YEAR),
                    monthDay.groupValues[1].toInt() - 1,
                    monthDay.groupValues[2].toInt(),
                )
                dateTok != null -> cal.add(Calendar.DAY_OF_YEAR, dateOffset(dateTok, cal))
            }
            val clockParts = clockVal?.let { CLOCK_PARTS.matchEntire(it) ?: return null }
            val period = clockParts?.groupValues?.get(1).orEmpty()
            val rawHour = clockParts?.groupValues?.get(2)?.toInt() ?: 0
            val minuteText = clockParts?.groupValues?.get(3).orEmpty().ifEmpty { clockParts?.groupValues?.get(4).orEmpty() }
            val minute = when (minuteText) {
                "半" -> 30
                else -> minuteText.toIntOrNull() ?: 0
            }
            if (rawHour > 23 || minute > 59 || (period.isNotEmpty() && rawHour !in 1..12)) return null
            // 时段词换算为 24 小时制
            val hour = when (period) {
                "上午" -> rawHour % 12
                "下午" -> rawHour % 12 + 12
                "中午" -> if (voiceMode && rawHour in 11..12) rawHour else rawHour % 12 + 12
                "傍晚" -> rawHour % 12 + 12
                "凌晨" -> rawHour % 12
                "早上" -> rawHour % 12
                "晚上" -> rawHour % 12 + 12
                else -> rawHour
            }
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return try {
                cal.timeInMillis     // 非宽松模式下在此校验字段
                cal
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        /** 相对日或星期词相对参考日期的天数偏移 */
        private fun dateOffset(date: String, cal: Calendar): Int {
            when (date) {
                "今天" -> return 0
                "后天" -> return 2
                "明天" -> return 1
                "大后天" -> return 3
            }
            val today = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7   // 0=周一
            val idx = "一二三四五六日".indexOf(if (date.last() == '天') '日' else date.last())
            return when {
                date.startsWith("下下") -> 14 + idx - today
                date.startsWith("下") -> 7 + idx - today
                else -> (idx - today + 7) % 7
            }
        }
    }
}
