/*
 * The page's window.Native object. JavaScript calls arrive on the WebView's bridge thread:
 * quick reads answer directly, MainActivity work that touches views, permissions or activities is
 * posted to the UI thread, and network requests run one at a time on NET and answer through
 * MainActivity's push methods (onPluginHttp, CloudImpl.onNativeResponse, onIngestBatch). Host
 * capabilities go to CapabilityRuntime with the application context, and reminders to Scheduler.
 */
package com.ixmerix.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ixmerix.sensorreader.App;
import com.ixmerix.sensorreader.net.UploadQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JS 桥：页面里的 window.Native。 */
public class Bridge {
  /** 网络请求串行执行，结果经 MainActivity 的 push 方法回页面。 */
  private static final ExecutorService NET = Executors.newSingleThreadExecutor();

  /**
   * Both fields are set once in the constructor: activity receives the UI-thread posts and the
   * push callbacks that NET runs, and app is what CapabilityRuntime and Scheduler receive.
   */
  private final MainActivity activity;
  private final Context app;

  public Bridge(MainActivity activity) {
    this.activity = activity;
    // The application context lives as long as the process, so capability and reminder work does
    // not depend on this activity staying alive.
    this.app = activity.getApplicationContext();
  }

  /**
   * fetch answers through this exactly once per call; status 0 means no HTTP response was read,
   * and body then holds the reason.
   */
  private interface Answer { void done(int status, String body); }

  // ====== 通知 / 语音 / 定位 / 插件登录（MainActivity） ======
  @JavascriptInterface public boolean canPostNotifications() { return activity.canPostNotifications(); }

  @JavascriptInterface public void requestNotificationPermission() {
    // JavascriptInterface methods run on a WebView background thread, so anything that shows a
    // permission dialog or touches views is posted to the UI thread.
    activity.runOnUiThread(activity::requestNotificationPermission);
  }

  /** JSON：has_record_permission, recognizer, available, reason。 */
  @JavascriptInterface public String voiceStatusJson() { return activity.voiceStatusJson(); }

  @JavascriptInterface public void startVoiceInput() { activity.runOnUiThread(activity::startVoiceInput); }

  @JavascriptInterface public void configureLocation(final boolean enabled) {
    activity.runOnUiThread(() -> activity.configureLocation(enabled));
  }

  @JavascriptInterface public void startPluginLogin(final String id, final String url, final String hint,
                                                    final String script) {
    activity.runOnUiThread(() -> activity.startPluginLogin(id, url, hint, script));
  }

  // ====== 主机会话与能力（CapabilityRuntime） ======
  /** 空 base 清除会话；之后按新会话重新配置后台能力。 */
  @JavascriptInterface public void setSession(String base, String account, String device, String token,
                                              boolean location) {
    App.Companion.getQueue().setHostSession(base == null || base.trim().isEmpty() ? null
        : new UploadQueue.HostSession(base.trim(), nz(account), nz(device), nz(token), location));
    // Runs after the new session is stored, so configure sees it.
    CapabilityRuntime.configure(app);
  }

  /** 当前会话（不含 token 原文），无会话时 "null"。 */
  @JavascriptInterface public String hostSession() {
    // The token itself never leaves this method; has_token is true for any non-empty token.
    UploadQueue.HostSession s = App.Companion.getQueue().hostSession();
    if (s == null) return "null";
    try {
      return new JSONObject().put("base", s.getBase()).put("account", s.getAccount())
          .put("device", s.getDevice()).put("has_token", !s.getToken().isEmpty())
          .put("location", s.getLocation()).toString();
    } catch (Exception e) { return "null"; }
  }

  @JavascriptInterface public void setBackground(boolean enabled) { CapabilityRuntime.setBackground(app, enabled); }
  @JavascriptInterface public boolean backgroundEnabled() { return CapabilityRuntime.backgroundEnabled(app); }
  @JavascriptInterface public void synchronize() { CapabilityRuntime.synchronize(app); }
  /** call 为一条能力调用的 JSON 文本。 */
  @JavascriptInterface public void receive(String call) { if (call != null) CapabilityRuntime.receive(app, call); }
  @JavascriptInterface public String status() { return CapabilityRuntime.status(app); }
  /** 已展示过的投递（JSON 数组），读后清空。 */
  @JavascriptInterface public String drainPresented() { return CapabilityRuntime.drainPresented(app); }

  // ====== 提醒（Scheduler） ======
  /** at 为毫秒时间戳；同一 key 再次安排会覆盖。 */
  @JavascriptInterface public boolean scheduleReminder(String key, long at, String title, String body) {
    // False for a null or empty key or when building the stored JSON throws; the alarm is armed
    // only after the entry is written.
    return Scheduler.schedule(app, key, at, title, body);
  }

  @JavascriptInterface public void cancelReminder(String key) { Scheduler.cancel(app, key); }

  // ====== 后台网络请求 ======
  /** 插件 HTTP：结果走 onPluginHttp(reqId, status, body)，失败 status 为 0、body 为原因。 */
  @JavascriptInterface public void pluginHttp(final String reqId, final String method, final String url,
                                              final String headersJson, final String body) {
    // NET has one thread, so a slow request delays every later pluginHttp, cloudRequest and
    // ingest; the push runs on NET, not on the UI thread.
    NET.execute(() -> fetch(method, url, headersJson, body,
        (status, text) -> activity.pushPluginHttp(reqId, status, text)));
  }

  /** 云端请求：path 接在会话 base 后面，带会话 token；结果走 CloudImpl.onNativeResponse。 */
  @JavascriptInterface public void cloudRequest(final String reqId, final String method, final String path,
                                                final String body) {
    NET.execute(() -> {
      // The session is read when the task runs, not when JavaScript called, so a session cleared
      // in between answers "no session".
      UploadQueue.HostSession s = App.Companion.getQueue().hostSession();
      if (s == null) { activity.pushCloudResponse(reqId, 0, "no session"); return; }
      // quote escapes the token so the header text stays valid JSON for fetch to parse back.
      String headers = "{\"Authorization\":" + JSONObject.quote("Bearer " + s.getToken()) + "}";
      fetch(method, s.getBase() + (path == null ? "" : path), headers, body,
          (status, text) -> activity.pushCloudResponse(reqId, status, text));
    });
  }

  /**
   * 导入批次：payload 为一条记录或记录数组的 JSON，入上传队列后经 onIngestBatch 回
   * {"queued":…,"count":…} 与 {batch_id, source}。
   */
  @JavascriptInterface public void ingest(final String payload, final String source) {
    NET.execute(() -> {
      // A fresh id per call, reported back even when parsing fails.
      String batchId = UUID.randomUUID().toString();
      int count = 0;
      boolean queued = false;
      try {
        // A single JSON object is wrapped into a one-element array; an element that is not an
        // object throws inside the loop, leaving count 0 and queued false.
        Object parsed = new JSONTokener(payload).nextValue();
        JSONArray list = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
        JSONObject[] records = new JSONObject[list.length()];
        for (int i = 0; i < records.length; i++) records[i] = list.getJSONObject(i);
        count = records.length;
        // An empty array skips enqueue, so "[]" reports queued false with count 0.
        queued = count > 0 && App.Companion.getQueue().enqueue(1, records);
      } catch (Exception ignored) {}
      // Always pushed, success or not: "[{},{}]" accepted by the queue gives
      // {"queued":true,"count":2}.
      activity.pushIngest("{\"queued\":" + queued + ",\"count\":" + count + "}", batchId, nz(source));
    });
  }

  private static void fetch(String method, String url, String headersJson, String body, Answer answer) {
    HttpURLConnection c = null;
    try {
      if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
        answer.done(0, "bad url");
        return;
      }
      c = (HttpURLConnection) new URL(url).openConnection();
      // At most 10 s to connect and 15 s between reads; a timeout lands in the catch as status 0.
      c.setConnectTimeout(10_000);
      c.setReadTimeout(15_000);
      // A null or empty method means GET; others are upper-cased, e.g. "post" becomes "POST", and
      // an unknown one throws and answers status 0.
      c.setRequestMethod(method == null || method.isEmpty() ? "GET" : method.toUpperCase());
      if (headersJson != null && !headersJson.isEmpty()) {
        // Malformed header JSON throws and answers status 0 with the parser's message; each value
        // is sent as its string form.
        JSONObject h = new JSONObject(headersJson);
        for (Iterator<String> it = h.keys(); it.hasNext(); ) {
          String k = it.next();
          c.setRequestProperty(k, h.optString(k));
        }
      }
      if (body != null && !body.isEmpty()) {
        c.setDoOutput(true);
        // A Content-Type from headersJson is kept; only a missing one gets the JSON default.
        if (c.getRequestProperty("Content-Type") == null) {
          c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
      }
      // This sends the request and waits for the status line.
      int status = c.getResponseCode();
      // For 400 and above the body comes from the error stream, which can be null; read turns that
      // into "".
      InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
      answer.done(status, read(in));
    } catch (Exception e) {
      // getMessage may be null, which becomes the text "null".
      answer.done(0, String.valueOf(e.getMessage()));
    } finally {
      // Also runs after an answer was already sent; c is still null on the bad-url path.
      if (c != null) c.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    try (InputStream s = in) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      // Copies until read reports end of stream; the 8192-byte array is reused for each chunk.
      for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
      // Decoded as UTF-8 whatever charset the response declares.
      return buf.toString("UTF-8");
    }
  }

  private static String nz(String s) { return s == null ? "" : s; }
}
