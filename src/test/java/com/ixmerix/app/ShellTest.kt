package com.ixmerix.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ixmerix.sensorreader.App
import com.ixmerix.sensorreader.HostFixture
import java.time.Duration
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The web shell's jobs, each driven through MainActivity's bridge into the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("Native") as Bridge
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val ran = mutableSetOf<String>()
    private fun future(ms: Long) = CapabilityRuntime.timestamp(System.currentTimeMillis() + ms)

    /** Runs each CapabilityWorker request queued under [name], as WorkManager does once its constraints hold. */
    private fun runWork(name: String) {
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        for (info in WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            if (!ran.add(info.id.toString())) continue
            val executor = Executors.newSingleThreadExecutor()
            val input = executor.submit<Data> { specs.getWorkSpec(info.id.toString())!!.input }.get()
            val params = WorkerParameters(info.id, input, emptyList(),
                WorkerParameters.RuntimeExtras(), 0, 0, executor, WorkManagerTaskExecutor(executor),
                WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> error("unused") },
                ForegroundUpdater { _, _, _ -> error("unused") })
            assertEquals(ListenableWorker.Result.success(), CapabilityWorker(app, params).doWork())
        }
    }

    private fun sync() { bridge.synchronize(); runWork("cap-sync-${CapabilityRuntime.owner()}") }

    @Test
    fun opensIndexPageWithNativeBridge() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("Native") is Bridge)
    }

    @Test
    fun inboxItemIsNotifiedOnce() = HostFixture().use { host ->
        val item = JSONObject().put("delivery_id", "d1").put("device_id", "phone-1").put("what", "Pills")
            .put("cap_id", "official.phone.notify").put("deadline", future(600_000))
        host.admin("inbox?device=phone-1", item)
        bridge.setSession(host.base, "acct", "phone-1", host.token, false)
        sync()
        assertEquals(1, notes.size)
        assertEquals("Pills", notes[0].extras.getString(Notification.EXTRA_TITLE))
        host.admin("inbox?device=phone-1", item)
        sync()
        assertEquals(1, notes.size)
        val receipts = host.admin("state").getJSONArray("messages")
        assertEquals("receipt", receipts.getJSONObject(0).getString("type"))
    }

    @Test
    fun reminderAlarmPostsAndIsRearmed() {
        val am = app.getSystemService(AlarmManager::class.java)
        val at = System.currentTimeMillis() + 60_000
        assertTrue(bridge.scheduleReminder("r1", at, "Call mum", "at six"))
        val alarm = shadowOf(am).peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtTime)
        alarm.operation!!.send()
        main.idle()
        assertEquals("Call mum", notes.single().extras.getString(Notification.EXTRA_TITLE))

        assertTrue(bridge.scheduleReminder("r2", at + 1, "Later", ""))
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation) }
        assertEquals(0, shadowOf(am).scheduledAlarms.size)
        Scheduler.rescheduleAll(app)
        assertEquals(listOf(at + 1), shadowOf(am).scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun pluginLoginResultReachesPage() {
        for ((id, ok) in listOf("p1" to true, "p2" to false)) {
            activity.startPluginLogin(id, "https://login.example/", "hint", "")
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(PluginWebActivity::class.java.name, started.intent.component!!.className)
            val login = Robolectric.buildActivity(PluginWebActivity::class.java, started.intent).setup().get()
            if (ok) login.done("tok") else login.onBackPressed()
            shadowOf(activity).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
            main.idle()
            assertEquals("window.IxmeRix && window.IxmeRix.onPluginLoginResult(\"$id\",$ok,\"${if (ok) "tok" else ""}\")",
                shadowOf(web).lastEvaluatedJavascript)
        }
    }

    private fun fix(time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 31.2; longitude = 121.5; accuracy = 10f; this.time = time
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun arrivalCaptureUploadsFixes() = HostFixture().use { host ->
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        bridge.setSession(host.base, "acct", "phone-1", host.token, true)
        bridge.setBackground(true)
        val params = JSONObject().put("revision", 1).put("latitude", 31.2).put("longitude", 121.5)
            .put("radius_m", 200).put("max_accuracy_m", 50).put("valid_until", future(3_600_000))
        host.admin("call?device=phone-1", JSONObject().put("invocation_id", "i1").put("device_id", "phone-1")
            .put("app_instance_id", "app:phone-1").put("deadline", future(600_000))
            .put("capability_id", "official.location.distance").put("capability_version", "1.0.0")
            .put("operation", "subscribe").put("subscription_id", "s1").put("params", params))
        sync()
        val result = host.admin("state").getJSONArray("messages").getJSONObject(0).getJSONObject("payload")
        assertEquals("ack", result.getJSONObject("result").getString("kind"))
        val group = ArrivalMonitor.Watch.parse("s1", params).group
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val baseline = "fix-${CapabilityRuntime.owner()}-$group-baseline-s1"
        val deadline = System.currentTimeMillis() + 20_000
        // The ack's baseline capture runs on WorkManager's own thread; it gets its fix and ends first.
        while (!WorkManager.getInstance(app).getWorkInfosForUniqueWork(baseline).get().all { it.state.isFinished } && System.currentTimeMillis() < deadline) {
            lm.simulateLocation(fix(System.currentTimeMillis())); main.idle(); Thread.sleep(50)
        }

        val alert = Intent(app, ArrivalReceiver::class.java).setAction(ArrivalMonitor.ACTION)
            .setData(Uri.parse("ixmerix://arrival/$group"))
        PendingIntent.getBroadcast(app, 0, alert, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
        main.idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(ArrivalCaptureService::class.java.name, start.component!!.className)

        val at = start.getLongExtra("at", 0)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(at - 5_000))
        val service = Robolectric.buildService(ArrivalCaptureService::class.java, start).create().startCommand(0, 1)
        while (lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        service.withIntent(Intent(app, ArrivalCaptureService::class.java)).startCommand(0, 2) // no extras, mid-capture
        assertTrue(!shadowOf(service.get()).isStoppedBySelf)
        lm.simulateLocation(fix(at))
        var events = JSONArray()
        while (events.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            val batches = host.admin("state").getJSONArray("batches")
            for (i in 0 until batches.length()) batches.getJSONObject(i).optJSONArray("events")
                ?.takeIf { it.length() > 0 && it.getJSONObject(0).optString("reason") == "enter" }?.let { events = it }
        }
        assertEquals(2, events.length())
        assertEquals("s1", events.getJSONObject(1).getString("subscription_id"))
    }

    @Test
    fun liveLocationIsQueuedWhileSessionSharesLocation() = HostFixture().use { host ->
        host.admin("fail?status=503&count=100")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        bridge.configureLocation(true)
        controller.windowFocusChanged(true)
        bridge.setSession(host.base, "acct", "phone-1", host.token, false)
        lm.simulateLocation(fix(System.currentTimeMillis()))
        main.idle()
        assertEquals(0, App.queue.store.pendingCount())
        bridge.setSession(host.base, "acct", "phone-1", host.token, true)
        main.idleFor(Duration.ofSeconds(6)) // the stream asks for a fix at most every 5 s and 10 m
        lm.simulateLocation(fix(System.currentTimeMillis()).apply { latitude += 0.01 })
        main.idle()
        assertEquals(1, App.queue.store.pendingCount())
    }
}
