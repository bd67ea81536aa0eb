/*
 * Exchanges reminder deliveries and device capability calls with a remote host, using the session
 * that App.queue currently holds. Work is tagged with an owner id taken from that session, and
 * forOwner re-checks the owner before and after slow steps so that work for a replaced session
 * stops. fetchInbox reads the inbox, reconciles location watches in ArrivalMonitor, shows
 * notification items through present and passes capability calls to handleCall. Subscribe results
 * lead to capture, which samples locations and passes events to CapabilityWorker.upload; upload
 * posts batches to ingest and then fetches the inbox again. Every HTTP exchange goes through
 * request.
 */
package com.ixmerix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.ixmerix.sensorreader.App
import com.ixmerix.sensorreader.net.UploadQueue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CapabilityRuntime {
  /**
   * Keyed by the (capability_id, capability_version) pair from a call; only location at 1.0.0 is
   * registered, so any other pair gets UNSUPPORTED_CAPABILITY in handleCall.
   */
  private val handlers: Map<Pair<String, String>, (Context, UploadQueue.HostSession, JSONObject) -> Result> = mapOf(
    ("official.location.distance" to "1.0.0") to ::location,
  )
  const val MAX_FIX_AGE = 3 * 60_000L

  internal fun session(): UploadQueue.HostSession? = App.queue.hostSession()

  // Stable owner id derived from the host, account and device of the session.
  internal fun owner(session: UploadQueue.HostSession? = session()): String? = session?.let {
    // The parts are joined with "|" into a name-based UUID, so a change to any of base, account or
    // device gives a new owner and makes forOwner reject work tagged with the old one.
    UUID.nameUUIDFromBytes(listOf(it.base, it.account, it.device).joinToString("|").toByteArray()).toString()
  }

  @JvmStatic
  fun configure(context: Context) {
    val owner = owner()
    val monitor = ArrivalMonitor(context).also { it.useSession(owner) }
    // Periodic work gets the owner only while background monitoring is enabled, otherwise null;
    // sync is scheduled only when there is a session.
    val session = owner.takeIf { monitor.enabled }
    CapabilityWorker.periodic(context, session)
    owner?.let { CapabilityWorker.sync(context, it) }
  }

  @JvmStatic
  fun restore(context: Context) {
    // The monitor is bound to the current owner before restore, then configure reschedules work
    // from the restored state.
    ArrivalMonitor(context).apply { useSession(owner()); restore() }
    configure(context)
  }

  @JvmStatic
  fun setBackground(context: Context, enabled: Boolean) {
    ArrivalMonitor(context).optIn(enabled)
    configure(context)
  }

  @JvmStatic
  fun backgroundEnabled(context: Context): Boolean = ArrivalMonitor(context).enabled

  @JvmStatic
  fun synchronize(context: Context) {
    owner()?.let { CapabilityWorker.sync(context, it) }
  }

  @JvmStatic
  fun receive(context: Context, call: String) {
    CapabilityWorker.call(context, owner() ?: return, call)
  }

  @JvmStatic
  fun status(context: Context): String {
    val monitor = ArrivalMonitor(context)
    // The checks run in a fixed order and the first failing one returns its message, so this order
    // decides which problem the user sees first.
    if (!monitor.enabled) return "锁屏到达提醒未开启"
    if (session()?.location != true) return "请先开启位置共享并授予精确位置权限"
    monitor.permissionIssue()?.let { return it }
    if (!Notifier.canNotify(context)) return "已具备定位权限，请打开系统通知权限"
    val count = monitor.confirmedCount()
    return if (count == 0) "已获得权限，等待位置任务登记" else "当前已登记 $count 项锁屏位置监听"
  }

  /**
   * handleCall, savePresented and drainPresented all lock this object, so they never run at the
   * same time.
   */
  @Synchronized
  internal fun handleCall(context: Context, owner: String, item: JSONObject) {
    val session = forOwner(owner) ?: return
    val invocationId = item.optString("invocation_id")
    if (invocationId.isEmpty()) return
    // Calls for another device or instance are dropped, and so are calls past their deadline; an
    // unparseable deadline gives 0 from timeOf, so such a call is always dropped.
    if (item.optString("device_id") != session.device ||
      item.optString("app_instance_id") != instance(session) ||
      System.currentTimeMillis() >= timeOf(item.optString("deadline"))) return

    // Only these three exception types become error results; any other exception propagates out of
    // handleCall.
    val result = try {
      handlers[item.optString("capability_id") to item.optString("capability_version")]
        ?.invoke(context, session, item)
        ?: errorResult("UNSUPPORTED_CAPABILITY", "本 App 未登记此能力实现")
    } catch (e: SecurityException) {
      errorResult("PERMISSION_DENIED", "系统拒绝调用定位能力")
    } catch (e: IllegalArgumentException) {
      errorResult("INVALID_ARGUMENT", "能力调用参数无效")
    } catch (error: IllegalStateException) {
      errorResult("NOT_AVAILABLE", error.message ?: "能力暂不可用")
    }

    // The handler can block for seconds, so the owner is checked again before anything is sent.
    if (forOwner(owner) == null) return
    // The client_msg_id "cap-<invocation_id>" is the same on every resend. The subscription is
    // confirmed and a baseline capture is scheduled only when the host reports succeeded and the
    // result has a capture group, which only subscribe sets.
    if (send(session, "capability_result", "cap-$invocationId",
        JSONObject().put("invocation_id", invocationId).put("result", result.body))
        .optString("state") == "succeeded" && result.captureGroup != null && forOwner(owner) != null) {
      val id = item.getString("subscription_id")
      ArrivalMonitor(context).confirm(id, item.getJSONObject("params").getInt("revision"))
      CapabilityWorker.capture(context, result.captureGroup, "baseline", owner,
        result.baselineAt, id)
    }
  }

  /**
   * body is what gets sent. captureGroup and baselineAt are set only for subscribe acks, and
   * baselineAt feeds capture's 60-second freshness check.
   */
  private data class Result(
    val body: JSONObject,
    val captureGroup: String? = null,
    val baselineAt: Long = 0L,
  )

  private fun errorResult(code: String, message: String) = Result(
    JSONObject().put("kind", "error").put("code", code).put("message", message),
  )

  private fun location(
    context: Context,
    session: UploadQueue.HostSession,
    item: JSONObject,
  ): Result {
    val monitor = ArrivalMonitor(context)
    val params = item.optJSONObject("params") ?: JSONObject()
    val id = item.optString("subscription_id")
    return when (item.optString("operation")) {
      "read" -> {
        if (!session.location || context.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          return errorResult("PERMISSION_DENIED", "位置共享未授权")
        }
        val now = System.currentTimeMillis()
        // This is the remaining time to the deadline in whole seconds, capped at 8. For example,
        // 20 s left gives 8 and 3.5 s gives 3, while a past deadline gives 0 or less, which skips
        // collection and returns NO_FIX.
        val timeout = ((timeOf(item.getString("deadline")) - now) / 1000).coerceAtMost(8)
        val fix = if (timeout > 0)
          LocationSamples.collect(context, now - 15_000L, 100.0, 1, timeout).firstOrNull()
        else null
        if (fix == null) {
          return errorResult("NO_FIX", "有效期内未取得定位")
        }
        Result(JSONObject().put("kind", "observation")
          .put("sample_at", timestamp(fix.time)).put("value", ArrivalMonitor.position(fix)))
      }
      "subscribe" -> {
        // A blank id throws IllegalArgumentException, which handleCall reports as
        // INVALID_ARGUMENT.
        require(id.isNotBlank())
        val watch = ArrivalMonitor.Watch.parse(id, params)
        val now = System.currentTimeMillis()
        // session is non-null here, so owner(session) always yields a value and checkNotNull
        // passes.
        monitor.install(id, params, checkNotNull(owner(session)))
        Result(JSONObject().put("kind", "ack"), watch.group, now)
      }
      "unsubscribe" -> {
        require(id.isNotBlank())
        monitor.remove(id, params.getInt("revision"))
        Result(JSONObject().put("kind", "ack"))
      }
      else -> errorResult("UNSUPPORTED_OPERATION", "此能力不支持该操作")
    }
  }

  internal fun capture(
    context: Context,
    owner: String,
    group: String,
    reason: String,
    at: Long,
    baselineId: String? = null,
    sendImmediately: Boolean = false,
  ) {
    // Returns without capturing if the owner has changed or the trigger time is 60 s or more in
    // the past.
    if (forOwner(owner) == null || System.currentTimeMillis() - at >= 60_000L) return
    val watches = ArrivalMonitor(context).activeWatches(group)
      .filter { baselineId == null || it.id == baselineId }
    if (watches.isEmpty()) return
    // The fix count, earliest sample time and wait in seconds depend on reason. Baseline uses 1, at
    // and 25; exit uses 7, at minus 5 s and 35; any other reason uses 2, at minus 5 s and 25.
    val count = if (reason == "baseline") 1 else if (reason == "exit") 7 else 2
    val since = if (reason == "baseline") at else at - 5_000L
    // Samples are collected with the loosest maxAccuracy among the watches, and each watch then
    // keeps only the samples within its own limit. For example, with limits 50 and 200 a sample at
    // 150 goes only to the second watch.
    val points = LocationSamples.collect(context, since,
      watches.maxOf { it.maxAccuracy }, count,
      when (reason) { "baseline" -> 25L; "exit" -> 35L; else -> 25L })
    if (points.isEmpty() || forOwner(owner) == null) return
    for (watch in watches) {
      val events = points.filter { it.accuracy <= watch.maxAccuracy }.map {
        JSONObject().put("type", "location_fix")
          .put("event_id", UUID.nameUUIDFromBytes(listOf(watch.id, watch.revision,
            reason, at, it.time).joinToString("|").toByteArray()).toString())
          .put("subscription_id", watch.id)
          .put("revision", watch.revision).put("reason", reason)
          .put("sample_at", timestamp(it.time))
          .put("position", ArrivalMonitor.position(it))
      }
      if (events.isNotEmpty()) {
        // The bound passed is the earlier of the watch's until and three minutes after the last
        // point's time.
        CapabilityWorker.upload(context, owner, watch.id, watch.revision, events,
          minOf(watch.until, points.last().time + 3 * 60_000L), sendImmediately)
      }
    }
  }

  internal fun fetchInbox(context: Context, owner: String) {
    val session = forOwner(owner) ?: return
    val monitor = ArrivalMonitor(context)
    // With no scheme or path set, encodedQuery gives just the three encoded parameters joined by
    // "&".
    val query = Uri.Builder()
      .appendQueryParameter("device_id", session.device)
      .appendQueryParameter("capabilities", "1")
      .appendQueryParameter("location_background", if (monitor.ready()) "1" else "0")
      .build().encodedQuery
    val inbox = request(session, "/v1/inbox?$query")
    if (forOwner(owner) == null) return
    // Watches are reconciled before the capability calls in the same inbox are handled.
    inbox.optJSONObject("location_watches")?.let { monitor.reconcile(it) }
    val items = inbox.optJSONArray("items") ?: JSONArray()
    for (index in 0 until items.length()) present(context, owner, items.getJSONObject(index))
    val calls = inbox.optJSONArray("capability_calls") ?: JSONArray()
    for (index in 0 until calls.length()) handleCall(context, owner, calls.getJSONObject(index))
  }

  internal fun upload(context: Context, owner: String, sub: String, revision: Int,
                      batch: JSONObject) {
    val session = forOwner(owner) ?: return
    val monitor = ArrivalMonitor(context)
    // A batch for a watch that is no longer active at this revision is dropped silently. An
    // unconfirmed revision throws instead, so the caller sees a failure rather than a silent drop.
    if (monitor.activeWatches().none { it.id == sub && it.revision == revision }) return
    if (!monitor.confirmed(sub, revision)) throw IOException("等待云端确认围栏登记")
    batch.put("device_id", session.device)
    request(session, "/v1/ingest", batch)
    fetchInbox(context, owner)
  }

  private fun present(context: Context, owner: String, item: JSONObject) {
    val session = forOwner(owner) ?: return
    val deliveryId = item.optString("delivery_id")
    if (deliveryId.isEmpty() || item.optString("device_id") != session.device) return
    // Only official.phone.notify items are shown here; other items are ignored.
    if (item.optString("cap_id") != "official.phone.notify") return
    if (System.currentTimeMillis() >= timeOf(item.optString("deadline"))) return
    val title = item.optString("what", "待办提醒")
    val body = listOf(title, item.optString("why")).filter { it.isNotBlank() }.joinToString("\n")
    // If showOnce returns false, the item is neither recorded nor receipted.
    if (!Notifier.showOnce(context, deliveryId, title, body)) return
    savePresented(context, owner, item)
    // Rejected is an IOException too, so a refused receipt is also handed to
    // CapabilityWorker.receipt.
    try {
      sendReceipt(owner, deliveryId)
    } catch (e: IOException) {
      CapabilityWorker.receipt(context, owner, deliveryId)
    }
  }

  /**
   * Each owner gets its own preferences file, so history from one session never mixes with
   * another's.
   */
  private fun history(context: Context, owner: String) =
    context.getSharedPreferences("native_delivery_$owner", Context.MODE_PRIVATE)

  // Keeps at most 100 entries, evicting the one with the oldest created_at.
  @Synchronized
  private fun savePresented(context: Context, owner: String, item: JSONObject) {
    val preferences = history(context, owner)
    val editor = preferences.edit()
    // Unreadable entries rank as "", which sorts before any created_at string, so they are evicted
    // first.
    if (preferences.all.size >= 100) preferences.all.minByOrNull {
      runCatching { JSONObject(it.value as String).optString("created_at") }.getOrDefault("")
    }?.key?.let { editor.remove(it) }
    editor.putString(item.getString("delivery_id"), item.toString()).commit()
  }

  @JvmStatic
  @Synchronized
  fun drainPresented(context: Context): String {
    val owner = owner() ?: return "[]"
    val preferences = history(context, owner)
    val deliveries = preferences.all.values.mapNotNull {
      runCatching { JSONObject(it as String) }.getOrNull()
    }
    // Entries are cleared once they have been read, so each delivery is returned at most once.
    preferences.edit().clear().commit()
    return JSONArray(deliveries).toString()
  }

  internal fun sendReceipt(owner: String, id: String) {
    val session = forOwner(owner) ?: return
    send(session, "receipt", "native-rendered-$id", JSONObject()
      .put("delivery_id", id).put("result", "rendered").put("seen", true)
      .put("at", timestamp(System.currentTimeMillis())))
  }

  internal fun forOwner(expected: String): UploadQueue.HostSession? =
    session()?.takeIf { owner(it) == expected }

  /**
   * This must match app_instance_id in handleCall, or calls addressed to this app are dropped.
   */
  private fun instance(s: UploadQueue.HostSession) = "app:${s.device}"

  private fun send(
    s: UploadQueue.HostSession,
    type: String,
    id: String,
    payload: JSONObject,
  ): JSONObject {
    val response = request(s, "/v1/messages", JSONObject().put("v", 1).put("type", type)
      .put("client_msg_id", id).put("device_id", s.device)
      .put("app_instance_id", instance(s))
      .put("sent_at", timestamp(System.currentTimeMillis())).put("payload", payload))
      .getJSONObject("response")
    // A response with no ok field counts as accepted.
    if (!response.optBoolean("ok", true)) throw IOException("云端未接受 $type")
    return response
  }

  /**
   * The request is a GET when body is null and a POST otherwise; redirects are not followed.
   */
  private fun request(s: UploadQueue.HostSession, endpoint: String, body: JSONObject? = null) =
    (URL("${s.base}$endpoint").openConnection() as HttpURLConnection).run {
      try {
        connectTimeout = 5_000; readTimeout = 8_000; instanceFollowRedirects = false
        setRequestProperty("Authorization", "Bearer ${s.token}")
        if (body != null) {
          requestMethod = "POST"; doOutput = true
          setRequestProperty("Content-Type", "application/json; charset=utf-8")
          outputStream.use {
            it.write(body.toString().toByteArray())
          }
        }
        val code = responseCode
        // Client errors other than 408 and 429 throw Rejected. 408, 429, 3xx and 5xx throw a plain
        // IOException; for example, 404 gives Rejected(404) and 503 gives "HTTP 503".
        if (code in 400..499 && code != 408 && code != 429) throw Rejected(code)
        if (code !in 200..299) throw IOException("HTTP $code")
        inputStream.bufferedReader().use { JSONObject(it.readText()) }
      } finally {
        disconnect()
      }
    }

  /**
   * Group 1 is the text before an optional fraction, group 2 is 1 to 9 fraction digits and group 3
   * is Z or ±hh:mm.
   */
  private val iso = Regex("^(.*?)(?:[.](\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})$")
  /**
   * A new formatter is built on each call because SimpleDateFormat is not thread-safe; output is
   * always in UTC with millisecond precision.
   */
  private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
  }

  internal fun timestamp(millis: Long): String = format().format(Date(millis))

  // Parses ISO-8601 timestamps, normalising the fraction to milliseconds; 0 when unparseable.
  internal fun timeOf(value: String): Long {
    val parts = iso.matchEntire(value) ?: return 0
    // For example, fraction "5" becomes "500", "123456" becomes "123", and no fraction becomes
    // "000".
    val fraction = parts.groupValues[2].padEnd(3, '0').take(3)
    return runCatching {
      format().parse(parts.groupValues[1] + "." + fraction + parts.groupValues[3])?.time
    }.getOrNull() ?: 0
  }

  /**
   * Carries the HTTP status, and because it is an IOException, any catch of IOException also
   * catches it.
   */
  class Rejected(val code: Int) : IOException("HTTP $code")
}
