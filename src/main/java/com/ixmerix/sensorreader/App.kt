package com.ixmerix.sensorreader

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixmerix.app.CapabilityRuntime
import com.ixmerix.sensorreader.bg.EventHub
import com.ixmerix.sensorreader.bg.PowerTier
import com.ixmerix.sensorreader.bg.SnapshotWorker
import com.ixmerix.sensorreader.net.UploadQueue
import com.ixmerix.sensorreader.sync.ScheduleSync

/**
 * The application: builds the upload queue, calendar sync, event hub and power tier that the
 * screens, services, receivers and workers reach as App.queue, App.sync, App.hub and App.tier,
 * starts collection, schedules snapshots and restores the host work.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The manifest declares no WorkManager initializer: it is set up here, once per process.
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
        queue = UploadQueue(this)
        sync = ScheduleSync(this)
        hub = EventHub(this)
        tier = PowerTier(this)
        hub.start()
        tier.start()
        SnapshotWorker.schedule(this)
        CapabilityRuntime.restore(this)
    }

    companion object {
        lateinit var queue: UploadQueue
        lateinit var sync: ScheduleSync
        lateinit var hub: EventHub
        lateinit var tier: PowerTier
    }
}
