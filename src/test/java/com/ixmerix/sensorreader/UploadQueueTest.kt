/*
 * Robolectric tests of the upload queue reached through App.queue. The first test fills the queue
 * from a debug broadcast and from a SnapshotWorker run. The second flushes to a host fixture that
 * accepts the batch. The third flushes against a host that answers with a client error and then
 * with server errors. Each test reads its outcome from the queue store's pending and rejected
 * counters, and, where a host is involved, from the fixture's admin state.
 */
package com.ixmerix.sensorreader

import android.content.Intent
import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.ListenableWorker
import com.ixmerix.sensorreader.bg.EventHub
import com.ixmerix.sensorreader.bg.SnapshotWorker
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun stepDebugBroadcastAndSnapshotAreQueued() {
        App.queue.setSharing(steps = true, power = false)
        app.sendBroadcast(Intent(EventHub.DEBUG_ACTION).setPackage(app.packageName).putExtra("type", "step_delta"))
        // Robolectric delivers the broadcast on the main looper, so idling it here runs the
        // receiver before the pending count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, App.queue.store.pendingCount())

        val executor = Executors.newSingleThreadExecutor()
        // The parameters are built by hand so the worker can run without WorkManager scheduling
        // it. Both updaters throw, so a worker that tried to report progress or go to the
        // foreground would fail the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") })
        val result = runBlocking { SnapshotWorker(app, params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        // The count rises from 1 to 3, so one snapshot run adds two pending entries on top of the
        // broadcast's one.
        assertEquals(3, App.queue.store.pendingCount())
    }

    @Test
    fun sessionSendsBatchToHostAndIsAcknowledged() = HostFixture().use { host ->
        App.queue.setHostSession(host.session())
        assertTrue(App.queue.enqueue(0, JSONObject().put("type", "screen").put("state", "on")))
        App.queue.flush()
        assertEquals(0, App.queue.store.pendingCount())
        val batch = host.admin("state").getJSONArray("batches").getJSONObject(0)
        assertEquals("phone-1", batch.getString("device_id"))
        assertEquals("screen", batch.getJSONArray("events").getJSONObject(0).getString("type"))
    }

    @Test
    fun clientErrorRejectsAndServerErrorKeepsForRetry() = HostFixture().use { host ->
        App.queue.setHostSession(host.session(token = "wrong"))
        App.queue.enqueue(0, JSONObject().put("type", "screen"))
        App.queue.flush()
        assertEquals(1, App.queue.store.rejectedCount())
        assertEquals(0, App.queue.store.pendingCount())

        // The host is told to answer its next five requests with 503.
        host.admin("fail?status=503&count=5")
        App.queue.setHostSession(host.session())
        App.queue.enqueue(0, JSONObject().put("type", "charging"))
        App.queue.flush()
        assertEquals(1, App.queue.store.pendingCount())
        // The store is asked for work at the current time. The assertion expects no batch, with a
        // wake time still ahead, so the kept entry waits rather than being retried at once.
        val next = App.queue.store.next(System.currentTimeMillis(), { "phone-1" })
        assertTrue(next.batch == null && next.wakeAt > System.currentTimeMillis())
        // No batch reached the host's record: neither the wrong-token attempt nor the 503 attempts
        // was accepted.
        assertEquals(0, host.admin("state").getJSONArray("batches").length())
    }
}
