package com.ixmerix.sensorreader.net

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * 上传队列：记录写入 UploadStore，有主机会话时把就绪批次 POST 到 <base>/v1/ingest。
 * 2xx 确认，网络错误、408、429 与 5xx 退避重试，其余 4xx 拒收；之后在 Next.wakeAt 再次唤醒。
 * 同时保存用户的共享选择与主机会话。
 */
class UploadQueue(context: Context) {
    val store = UploadStore(context)
    private val prefs = context.getSharedPreferences("upload_queue", Context.MODE_PRIVATE)
    private val sender = Executors.newSingleThreadScheduledExecutor()
    private var wake: ScheduledFuture<*>? = null

    data class HostSession(
        val base: String,
        val account: String,
        val device: String,
        val token: String,
        val location: Boolean,
    )

    /** 写入失败返回 false；成功后在后台发送已就绪的批次。 */
    fun enqueue(level: Int, vararg records: JSONObject): Boolean {
        try {
            store.enqueue(level, arrayOf(*records), System.currentTimeMillis())
        } catch (e: Exception) {
            Log.w(TAG, "enqueue failed", e)
            return false
        }
        sender.execute { flush() }
        return true
    }

    fun sharesSteps() = prefs.getBoolean("share_steps", false)
    fun sharesPower() = prefs.getBoolean("share_power", false)

    fun setSharing(steps: Boolean, power: Boolean) {
        prefs.edit().putBoolean("share_steps", steps).putBoolean("share_power", power).apply()
    }

    fun hostSession(): HostSession? {
        val o = JSONObject(prefs.getString("host_session", null) ?: return null)
        return HostSession(o.getString("base"), o.getString("account"), o.getString("device"),
            o.getString("token"), o.getBoolean("location"))
    }

    /** null 清除会话；设置新会话后立即尝试发送。 */
    fun setHostSession(session: HostSession?) {
        prefs.edit().putString("host_session", session?.let {
            JSONObject().put("base", it.base.trimEnd('/')).put("account", it.account)
                .put("device", it.device).put("token", it.token).put("location", it.location)
                .toString()
        }).commit()
        sender.execute { flush() }
    }

    /** 发送所有已就绪的批次，直到没有可发的批次，然后按 wakeAt 安排下一次。 */
    @Synchronized
    fun flush() {
        while (true) {
            val session = hostSession()
            val now = System.currentTimeMillis()
            val next = store.next(now, { session?.device ?: "" }, session != null)
            val batch = next.batch
            if (batch == null || session == null) {
                schedule(next.wakeAt, now)
                return
            }
            val code = try {
                post(session, batch.body)
            } catch (e: IOException) {
                Log.w(TAG, "upload failed", e)
                -1
            }
            when {
                code in 200..299 -> store.acknowledge(batch.id)
                code == -1 || code == 408 || code == 429 || code >= 500 -> {
                    val attempts = batch.attempts + 1
                    store.retry(batch.id, attempts, now + minOf(RETRY_MS shl minOf(attempts - 1, 7), MAX_RETRY_MS))
                }
                code in 400..499 -> store.reject(batch.id, code)
                else -> store.retry(batch.id, batch.attempts + 1, now + MAX_RETRY_MS)
            }
        }
    }

    private fun schedule(at: Long, now: Long) {
        wake?.cancel(false)
        wake = if (at == Long.MAX_VALUE) null
        else sender.schedule({ flush() }, maxOf(at - now, 0L), TimeUnit.MILLISECONDS)
    }

    private fun post(session: HostSession, body: String): Int =
        (URL("${session.base}/v1/ingest").openConnection() as HttpURLConnection).run {
            try {
                connectTimeout = 5_000; readTimeout = 8_000; instanceFollowRedirects = false
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Authorization", "Bearer ${session.token}")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toByteArray()) }
                responseCode
            } finally {
                disconnect()
            }
        }

    private companion object {
        const val TAG = "UploadQueue"
        const val RETRY_MS = 30_000L
        const val MAX_RETRY_MS = 3_600_000L
    }
}
