package com.ixmerix.sensorreader

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixmerix.sensorreader.bg.ContinuousService
import com.ixmerix.sensorreader.bg.Tier
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsOneCardPerSensorInTheTable() {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 20000)
        assertEquals(11, recycler.adapter!!.itemCount)
        val value = recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvValue)
        assertEquals("不支持", value.text.toString())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phoneSizedScreenShowsTheCardsOfRegisteredSensors() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.8f)).build(), accelerometer)
        idle()
        val recycler = phone.findViewById<RecyclerView>(R.id.recycler)
        assertTrue("cards: ${recycler.childCount}, height ${recycler.height}", recycler.childCount > 0 && recycler.height > 0)
        assertEquals(10, recycler.adapter!!.itemCount)
    }

    @Test
    fun preciseSwitchStartsContinuousServiceThatQueuesMotion() {
        screen.findViewById<CompoundButton>(R.id.switchPrecise).performClick()
        idle()
        assertEquals(Tier.PRECISE, App.tier.current())
        assertEquals(ContinuousService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val service = Robolectric.buildService(ContinuousService::class.java).create()
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        for (values in listOf(floatArrayOf(3f, 4f, 0f), floatArrayOf(0f, 0f, 5f))) {
            service.get().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build())
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val motion = queuedEvents().single { it.getString("type") == "motion" }
        assertEquals(5.0, motion.getDouble("rms"), 1e-6)
        service.destroy()
        assertEquals(Tier.BALANCED, App.tier.current())
    }

    @Test
    fun enableStepsTurnsOnSharingOnceGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        screen.findViewById<View>(R.id.btnEnableSteps).performClick()
        assertTrue(App.queue.sharesSteps() && App.queue.sharesPower())
    }

    @Test
    fun whitelistShowsEntriesAndRefusesAnEmptyOne() {
        val field = screen.findViewById<EditText>(R.id.etWhitelist)
        for (entry in listOf("项目群", "张三", "  ")) {
            field.setText(entry)
            screen.findViewById<View>(R.id.btnWlAdd).performClick()
        }
        assertEquals(listOf("项目群", "张三"), App.sync.whitelist())
        val shown = screen.findViewById<TextView>(R.id.tvWhitelist).text.toString()
        assertTrue(shown, shown.contains("项目群") && shown.contains("张三"))
    }

    @Test
    fun icsButtonQueuesTheStandInsEvents() = HostFixture().use { host ->
        assertEquals(app.getString(R.string.toast_ics_ok), syncIcs("${host.base}/ics/weekly.ics"))
        assertEquals(4, queuedEvents().count { it.getString("type") == "cal_event" })
        assertEquals(app.getString(R.string.toast_ics_bad), syncIcs("${host.base}/ics/bad.ics"))
        assertEquals(app.getString(R.string.toast_ics_bad), syncIcs("ftp://example"))
    }

    private fun syncIcs(url: String): String {
        ShadowToast.reset()
        screen.findViewById<EditText>(R.id.etIcsUrl).setText(url)
        screen.findViewById<View>(R.id.btnIcsSync).performClick()
        repeat(100) {
            idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        error("no toast")
    }

    @Test
    fun demoButtonsQueueTheirSampleEvents() {
        screen.findViewById<View>(R.id.btnDemoNotif).performClick()
        screen.findViewById<View>(R.id.btnDemoText).performClick()
        val events = queuedEvents().filter { it.getString("type") == "cal_event" }
        assertEquals(listOf("A栋101", "3号会议室"), events.map { it.getString("location") })
        assertTrue(events[0].getString("start_at").contains("T15:00:00"))
    }

    @Test
    fun pendingNoticeOpensForReviewInTheVoiceScreen() {
        App.sync.onManualText("明天的会议可能改期")
        screen.findViewById<View>(R.id.btnPendingNotices).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        val review = shadowOf(screen).nextStartedActivity
        assertEquals(VoiceAssistantActivity.ACTION_REVIEW, review.action)
        val voice = Robolectric.buildActivity(VoiceAssistantActivity::class.java, review).setup().get()
        assertEquals("明天的会议可能改期", voice.findViewById<TextView>(R.id.voice_text).text.toString())
    }

    @Test
    fun voiceScreenPreviewsAndQueuesATypedDraft() {
        screen.findViewById<View>(R.id.btnVoiceAssistant).performClick()
        val voice = Robolectric.buildActivity(VoiceAssistantActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        voice.findViewById<TextView>(R.id.voice_text).text = "明天下午三点在图书馆开会"
        assertTrue(voice.findViewById<TextView>(R.id.voice_preview).text.contains("图书馆"))
        voice.findViewById<View>(R.id.voice_confirm).performClick()
        idle()
        assertEquals(app.getString(R.string.voice_status_queued), voice.findViewById<TextView>(R.id.voice_status).text.toString())
    }
}
