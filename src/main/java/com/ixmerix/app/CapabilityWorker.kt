/*
 * Runs background jobs through WorkManager. The companion functions build unique one-time
 * requests, plus one periodic sync, and put into their input data a "work" kind, an owner and
 * usually an "until" expiry time. doWork reads these values back, hands the job to the matching
 * CapabilityRuntime call and turns each kind of exception into success, retry or failure. Unique
 * names stop a second request from being queued while an earlier one with the same key is still
 * pending.
 */
package com.ixmerix.app

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class CapabilityWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val owner = inputData.getString("owner") ?: return Result.failure()
        // A job whose owner has no runtime entry, or whose "until" time has passed, ends as
        // success so it is dropped without a retry. Requests with no "until" value, such as the
        // periodic sync, get Long.MAX_VALUE and never expire.
        if (CapabilityRuntime.forOwner(owner) == null) return Result.success()
        if (System.currentTimeMillis() >= inputData.getLong("until", Long.MAX_VALUE)) return Result.success()
        return try {
            when (inputData.getString("work")) {
                "call" -> CapabilityRuntime.handleCall(applicationContext, owner, JSONObject(inputData.getString("json")!!))
                "capture" -> CapabilityRuntime.capture(applicationContext, owner, inputData.getString("group")!!, inputData.getString("reason")!!, inputData.getLong("at", 0L), inputData.getString("baseline"))
                "sync" -> CapabilityRuntime.fetchInbox(applicationContext, owner)
                "upload" -> CapabilityRuntime.upload(applicationContext, owner, inputData.getString("sub")!!, inputData.getInt("revision", 0), JSONObject(inputData.getString("json")!!))
                "receipt" -> CapabilityRuntime.sendReceipt(owner, inputData.getString("id")!!)
                else -> return Result.failure()
            }
            Result.success()
        } catch (rejected: CapabilityRuntime.Rejected) {
            // A 401 rejection counts as success so WorkManager stops retrying. Any other rejection
            // code fails the job.
            if (rejected.code == 401) Result.success() else Result.failure()
        } catch (_: IOException) {
            // runAttemptCount starts at 0, so an IOException is retried on attempts 0 to 4 and
            // fails on the sixth run.
            if (runAttemptCount >= 5) Result.failure() else Result.retry()
        } catch (_: JSONException) {
            Result.failure()
        } catch (_: InterruptedException) {
            // Sets the interrupt flag again, because catching InterruptedException clears it.
            Thread.currentThread().interrupt()
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC = "reminder-location-sync"
        private val connected = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        internal fun call(context: Context, owner: String, text: String) {
            // Messages over 7,000 encoded bytes are dropped without any signal, as are text that
            // is not JSON and messages without an invocation_id.
            if (text.toByteArray().size > 7_000) return
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            val invocation = message.optString("invocation_id").takeIf { it.isNotBlank() } ?: return
            // The invocation id is part of the unique name. With the KEEP policy, a second
            // delivery of the same invocation is ignored while the first one is still queued.
            enqueue(
                context, "cap-$owner-$invocation", connected,
                "work" to "call", "owner" to owner, "json" to text,
                "until" to CapabilityRuntime.timeOf(message.optString("deadline")),
            )
        }

        internal fun capture(context: Context, group: String, reason: String, owner: String, at: Long, baselineId: String? = null) {
            // Uses baselineId in the name when it is given, otherwise the time. For example, owner
            // "o", group "g", reason "r" and at=1000 give "fix-o-g-r-1000", expiring at 61000.
            // There is no network constraint here, and only reason "baseline" runs as non-urgent
            // work.
            enqueue(
                context, "fix-$owner-$group-$reason-${baselineId ?: at}", null,
                "work" to "capture", "owner" to owner, "group" to group, "reason" to reason, "at" to at,
                "until" to at + 60_000L, "baseline" to baselineId,
                urgent = reason != "baseline",
            )
        }

        internal fun sync(context: Context, owner: String) {
            // With replace=true, a sync request waiting behind a running one is appended rather
            // than dropped. Each sync expires three minutes after it is scheduled.
            enqueue(
                context, "cap-sync-$owner", connected,
                "work" to "sync", "owner" to owner, "until" to System.currentTimeMillis() + 180_000L,
                replace = true,
            )
        }

        @Throws(JSONException::class)
        internal fun upload(
            context: Context,
            owner: String,
            sub: String,
            revision: Int,
            events: List<JSONObject>,
            until: Long,
            sendImmediately: Boolean,
        ) {
            // first() throws on an empty list. The first event id sets both the batch id and the
            // unique work name.
            val firstEvent = events.first().getString("event_id")
            val batch = JSONObject().put("batch_id", "arrival-$firstEvent").put("samples", JSONArray()).put("events", JSONArray(events))
            val name = "upload-$owner-$firstEvent"
            // When sendImmediately is set, the queued copy waits 15 seconds, which also keeps it
            // from being expedited, so the direct upload below can finish first.
            enqueue(
                context, name, connected,
                "work" to "upload", "owner" to owner, "sub" to sub, "revision" to revision,
                "until" to until, "json" to batch.toString(),
                urgent = true,
                delay = if (sendImmediately) 15L else 0L,
            )
            if (sendImmediately) {
                try {
                    CapabilityRuntime.upload(context, owner, sub, revision, batch)
                    // Cancels the fallback only after the direct upload works. If it throws an
                    // IOException, the queued request stays and sends the batch later.
                    WorkManager.getInstance(context).cancelUniqueWork(name)
                } catch (_: IOException) {
                }
            }
        }

        internal fun periodic(context: Context, owner: String?) {
            val workManager = WorkManager.getInstance(context)
            if (owner == null) {
                workManager.cancelUniqueWork(PERIODIC)
                return
            }
            // UPDATE changes the existing periodic request in place instead of restarting it. 15
            // minutes is the shortest periodic interval WorkManager allows.
            workManager.enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<CapabilityWorker>(15, TimeUnit.MINUTES)
                    .setInputData(workDataOf("work" to "sync", "owner" to owner))
                    .setConstraints(connected)
                    .build(),
            )
        }

        internal fun receipt(context: Context, owner: String, id: String) {
            enqueue(
                context, "receipt-$owner-$id", connected,
                "work" to "receipt", "owner" to owner, "id" to id,
                "until" to System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1),
                urgent = true,
            )
        }

        // Enqueues a unique one-time request; expedited only when urgent and not delayed.
        private fun enqueue(
            context: Context,
            name: String,
            constraints: Constraints?,
            vararg values: Pair<String, Any?>,
            urgent: Boolean = false,
            replace: Boolean = false,
            delay: Long = 0,
        ) {
            val builder = OneTimeWorkRequestBuilder<CapabilityWorker>()
                .setInputData(workDataOf(*values))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            if (constraints != null) builder.setConstraints(constraints)
            if (delay > 0) builder.setInitialDelay(delay, TimeUnit.SECONDS)
            // Expedited work needs API 31 or higher here. When the expedited quota is used up, the
            // request runs as normal work.
            if (delay == 0L && urgent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            // KEEP leaves any pending or running work with this name in place and discards the new
            // request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                name, if (replace) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                builder.build(),
            )
        }
    }
}
