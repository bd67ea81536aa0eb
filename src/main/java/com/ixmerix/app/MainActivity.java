/*
 * Hosts one WebView that loads the bundled index.html page and hands it a Bridge object as
 * window.Native, so page script can ask for native work. Results go back through js(), which posts
 * a script calling a window.IxmeRix or window.CloudImpl handler onto the WebView's queue. Each
 * request code links a startActivityForResult or permission request to its branch in
 * onActivityResult or onRequestPermissionsResult. pendingPluginId and filePathCallback hold the
 * state of a request still in progress. Location sampling runs only while locationEnabled is set
 * and the window has focus, and it stops in onPause.
 */
package com.ixmerix.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixmerix.sensorreader.IntegratedLocation;
import com.ixmerix.sensorreader.PhoneLocation;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * 单 Activity：在 WebView 里跑 assets/www 那套 UI，通过
 * `window.Native` JS 桥接管原生能力：通知、语音输入、定位采集、插件登录页等。
 */
public class MainActivity extends Activity {

  private static final String TAG = "IxmeRix";
  /**
   * Intent extra key that Notifier.show writes and that onCreate and onNewIntent read, so tapping
   * a notification opens that delivery in the page.
   */
  public static final String EXTRA_DELIVERY_ID = "delivery_id";

  /**
   * Each code sends its result to its own branch: speech result, notification permission,
   * microphone permission, plugin login page and file chooser.
   */
  private static final int REQ_SPEECH = 1001;
  private static final int REQ_NOTIFY = 1002;
  private static final int REQ_RECORD = 1003;
  private static final int REQ_PLUGIN_LOGIN = 1004;
  private static final int REQ_FILE_CHOOSER = 1005;

  private WebView web;
  /**
   * Delivery id not yet handed to the page; flushPendingDelivery clears it as it sends it, so each
   * id reaches the page once.
   */
  private String pendingDeliveryId;
  private String pendingPluginId; // 插件登录进行中，等 PluginWebActivity 回结果
  /**
   * The last value the page asked for, kept so that regaining focus can restart sampling after
   * onPause stopped it.
   */
  private boolean locationEnabled;
  /**
   * Non-null only while a location subscription is running; updateLocationStream stops sampling by
   * closing it and setting it back to null.
   */
  private Closeable locationStream;
  // 系统文件选择器的等待回调
  private ValueCallback<Uri[]> filePathCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Channels must exist before anything posts a notification on API 26 and above.
    Notifier.ensureChannels(this);

    FrameLayout root = new FrameLayout(this);
    root.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    web = new WebView(this);
    web.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(web);
    setContentView(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Asset URLs still load with file access off, which is how index.html is served below.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setLoadWithOverviewMode(false);
    s.setUseWideViewPort(false);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    // 默认文本编码用 UTF-8
    s.setDefaultTextEncodingName("UTF-8");
    // 禁用缓存，总是加载本地 assets 的最新内容
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.setBackgroundColor(0xffffffff);
    web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    // Page script reaches this bridge as window.Native; it is built with this activity as its
    // argument.
    web.addJavascriptInterface(new Bridge(this), "Native");
    web.setWebViewClient(new WebViewClient() {
      // Returning true stops the WebView from loading the URL itself: http and https links go to
      // an outside app, and any other URL, such as an asset link, loads in place. If no app can
      // open a link, the exception is swallowed and the tap does nothing.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 只拦外链，用系统浏览器打开；本地文件照常加载
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
          return true;
        }
        return false;
      }
    });
    // 把 WebView 的 console 输出转到 logcat（tag=IxmeRix）
    web.setWebChromeClient(new WebChromeClient() {
      // Returning true marks the message as handled once it has been logged.
      @Override public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d(TAG, cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
        return true;
      }
      // 系统文件选择器：WebView 默认不处理，需要自己接
      @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                                 WebChromeClient.FileChooserParams p) {
        // A chooser that is still waiting is answered with null first, so the page never keeps an
        // unanswered callback when a second chooser opens.
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); }
        filePathCallback = cb;
        try {
          // Uses the page's own chooser intent when it supplies one; otherwise it falls back to
          // picking any image.
          Intent intent = (p != null && p.createIntent() != null) ? p.createIntent()
              : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(intent, REQ_FILE_CHOOSER);
          return true;
        } catch (Exception e) {
          // The callback is dropped and false is returned, so WebView handles the callback itself
          // and onActivityResult will not answer it.
          filePathCallback = null;
          Toast.makeText(MainActivity.this, "打开相册失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
          return false;
        }
      }
    });
    WebView.setWebContentsDebuggingEnabled(false);

    Intent launch = getIntent();
    // A notification tap can start the activity with a delivery id. It is held here because the
    // page has only started loading; the delayed flush in onResume sends it.
    pendingDeliveryId = launch == null ? null : launch.getStringExtra(EXTRA_DELIVERY_ID);
    web.loadUrl("file:///android_asset/www/index.html");
    maybeRequestNotificationPermission();
    // 启动时重新排好提醒闹钟
    Scheduler.rescheduleAll(this);
  }

  @Override protected void onDestroy() {
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }

  // ====== 通知权限（Android 13+） ======
  boolean canPostNotifications() {
    // Below API 33 there is no runtime notification permission, so posting counts as allowed.
    return Build.VERSION.SDK_INT < 33
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  private void maybeRequestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= 33 && !canPostNotifications()) requestNotificationPermission();
  }

  void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= 33) {
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A result for request code 417 only makes the page run its onResume handler again.
    if (requestCode == 417) {
      js("window.IxmeRix && window.IxmeRix.onResume()");
    } else if (requestCode == REQ_NOTIFY) {
      // An empty grantResults, as when the request is interrupted, counts as denied.
      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      js("window.IxmeRix && window.IxmeRix.onNotifyPermission(" + granted + ")");
    } else if (requestCode == REQ_RECORD) {
      // Once the microphone is granted, the recognizer starts right away, so the user's original
      // tap finishes without a second press.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchRecognizer();
      } else {
        js("window.IxmeRix && window.IxmeRix.onVoiceError("
            + "'没有麦克风权限，语音输入用不了；可以在系统设置里给本应用授权，或直接用文字输入')");
      }
    }
  }

  // ====== 语音输入（系统语音识别界面） ======
  private boolean hasRecordPermission() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private Intent recognizerIntent() {
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN");
    i.putExtra(RecognizerIntent.EXTRA_PROMPT, "说出你的待办，例如：明早八点提醒我带身份证");
    // Only one result is asked for, which is why onActivityResult reads element 0.
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    // 只取最终结果，不要部分结果
    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
    return i;
  }

  /**
   * An empty string means no recognizer: either nothing resolves the speech intent or the lookup
   * threw. voiceStatusJson and launchRecognizer both test for it.
   */
  private String recognizerName() {
    try {
      ResolveInfo ri = getPackageManager().resolveActivity(recognizerIntent(), 0);
      return (ri != null && ri.activityInfo != null) ? ri.activityInfo.packageName : "";
    } catch (Exception e) { return ""; }
  }

  /**
   * Example: permission granted but no recognizer gives available false and reason
   * "no_recognizer"; without permission, reason is "no_permission" whatever the engine.
   */
  String voiceStatusJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("has_record_permission", hasRecordPermission());
      String engine = recognizerName();
      o.put("recognizer", engine);
      o.put("available", hasRecordPermission() && engine.length() > 0);
      o.put("reason", !hasRecordPermission() ? "no_permission" : (engine.length() > 0 ? "" : "no_recognizer"));
    } catch (Exception ignored) {}
    return o.toString();
  }

  /**
   * Without the microphone permission it only asks for it; the REQ_RECORD branch of
   * onRequestPermissionsResult carries on from there.
   */
  void startVoiceInput() {
    if (!hasRecordPermission()) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD);
      return;
    }
    launchRecognizer();
  }

  private void launchRecognizer() {
    if (recognizerName().length() == 0) {
      js("window.IxmeRix && window.IxmeRix.onVoiceError("
          + "'这台设备没有语音识别服务（未安装识别器），请用文字输入')");
      return;
    }
    try {
      startActivityForResult(recognizerIntent(), REQ_SPEECH);
    } catch (ActivityNotFoundException e) {
      js("window.IxmeRix && window.IxmeRix.onVoiceError('找不到语音识别界面，请用文字输入')");
    } catch (Exception e) {
      // Single quotes are removed because the message sits inside a single-quoted JS string, where
      // a quote would end it early; String.valueOf turns a null message into "null".
      js("window.IxmeRix && window.IxmeRix.onVoiceError('语音识别启动失败："
          + String.valueOf(e.getMessage()).replace("'", "") + "')");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The chooser callback is answered exactly once here, with null on cancel, and then cleared.
    if (requestCode == REQ_FILE_CHOOSER) {
      // 系统文件选择器：把选到的 uri 交给页面（用户取消则 null）
      if (filePathCallback != null) {
        Uri[] uris = null;
        if (resultCode == RESULT_OK && data != null) {
          uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
          // parseResult covers multi-select; a single picked item only in data.getData() becomes a
          // one-element array.
          if (uris == null && data.getData() != null) uris = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(uris);
        filePathCallback = null;
      }
      return;
    }
    if (requestCode == REQ_PLUGIN_LOGIN) {
      // The plugin id is read and cleared before the push, so one login result is reported once;
      // missing data gives an empty payload.
      String id = pendingPluginId == null ? "" : pendingPluginId;
      pendingPluginId = null;
      String payload = data == null ? "" : data.getStringExtra("payload");
      pushPluginResult(id, resultCode == RESULT_OK, payload == null ? "" : payload);
      return;
    }
    // Any other request code ends here.
    if (requestCode != REQ_SPEECH) return;
    if (resultCode == RESULT_OK && data != null) {
      ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (results == null || results.isEmpty()) {
        js("window.IxmeRix && window.IxmeRix.onVoiceError('识别结果为空，可以再说一次或直接打字')");
        return;
      }
      String text = results.get(0);
      // JSONObject.quote yields an escaped double-quoted literal, so recognized text with quotes
      // or newlines cannot break the call.
      js("window.IxmeRix && window.IxmeRix.onVoice(" + JSONObject.quote(text) + ")");
    } else if (resultCode == Activity.RESULT_CANCELED) {
      js("window.IxmeRix && window.IxmeRix.onVoiceError('语音输入已取消')");
    } else {
      js("window.IxmeRix && window.IxmeRix.onVoiceError("
          + "'识别器返回失败（code=" + resultCode + "），可以改用文字输入')");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the tapped intent. The activity is already
    // running, so a non-empty id is sent at once.
    setIntent(intent);
    String id = intent == null ? null : intent.getStringExtra(EXTRA_DELIVERY_ID);
    if (id != null && id.length() > 0) {
      pendingDeliveryId = id;
      flushPendingDelivery();
    }
  }

  private void flushPendingDelivery() {
    if (pendingDeliveryId == null) return;
    // Clearing before the send makes onNewIntent and the delayed flush in onResume unable to send
    // the same id twice.
    String deliveryId = pendingDeliveryId;
    pendingDeliveryId = null;
    js("window.IxmeRix && window.IxmeRix.onOpenDelivery(" + JSONObject.quote(deliveryId) + ")");
  }

  /** 桥调用 Native.configureLocation(enabled)：开启/关闭实时采集。 */
  void configureLocation(boolean enabled) {
    // Without window focus, enabling only records the flag and onWindowFocusChanged starts the
    // stream later; disabling always stops it at once.
    locationEnabled = enabled;
    if (hasWindowFocus()) {
      updateLocationStream(enabled);
    } else if (!enabled) {
      updateLocationStream(false);
    }
  }

  private void updateLocationStream(boolean shouldRun) {
    if (!shouldRun && locationStream != null) {
      try { locationStream.close(); } catch (IOException ignored) {}
      locationStream = null;
      return;
    }
    // Starting is skipped while a stream already runs, which avoids duplicate subscriptions.
    // Without fine location permission nothing starts, and the next focus gain tries again.
    if (!shouldRun || locationStream != null) return;
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      locationStream = new PhoneLocation(this).subscribe(result -> {
        PhoneLocation.Sample sample = result.getSample();
        if (sample != null) IntegratedLocation.offer(sample);
        // The callback is a Kotlin function type, so it must return Unit.INSTANCE; only non-null
        // samples are offered to IntegratedLocation.
        return Unit.INSTANCE;
      });
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) updateLocationStream(locationEnabled);
  }

  @Override
  protected void onPause() {
    // Sampling stops on every pause; regaining focus restarts it if locationEnabled is still set.
    updateLocationStream(false);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web == null) return;
    js("window.IxmeRix && window.IxmeRix.onResume()");
    // The delivery id is sent 400 ms after resume, not at once, which on a cold start gives the
    // page time after loadUrl before onOpenDelivery is called.
    web.postDelayed(new Runnable() { @Override public void run() { flushPendingDelivery(); } }, 400);
  }

  @Override
  public void onBackPressed() {
    if (web == null) { super.onBackPressed(); return; }
    // The page decides what back does. evaluateJavascript reports the result as JSON text, so only
    // the string "true" keeps the activity; false, a missing handler, an exception or any other
    // value finishes it.
    web.evaluateJavascript(
        "(function(){try{return window.IxmeRix&&window.IxmeRix.onBack?window.IxmeRix.onBack():false}catch(e){return false}})()",
        new ValueCallback<String>() {
      @Override public void onReceiveValue(String value) {
        if (!"true".equals(value)) finish();
      }
    });
  }

  /** 把任意 JS 代码片段排到 WebView 线程执行。 */
  private void js(final String code) {
    // A destroyed WebView makes this do nothing. Callers must pass valid script, so they wrap text
    // values with JSONObject.quote.
    if (web == null) return;
    web.post(new Runnable() { @Override public void run() {
      try { web.evaluateJavascript(code, null); } catch (Exception ignored) {}
    }});
  }

  /** 插件登录结果推回页面（onPluginLoginResult 事件）。 */
  void pushPluginResult(String id, boolean loggedIn, String payload) {
    // Example: id "a", true, payload "x" runs window.IxmeRix.onPluginLoginResult("a",true,"x").
    js("window.IxmeRix && window.IxmeRix.onPluginLoginResult("
        + JSONObject.quote(id) + "," + loggedIn + "," + JSONObject.quote(payload) + ")");
  }

  /** 拉起插件登录页（PluginWebActivity），结果在 onActivityResult 里回来。 */
  void startPluginLogin(String id, String url, String hint, String script) {
    // The id is set before launching so onActivityResult can tag the result. If launching fails,
    // it is cleared and the page gets loggedIn false at once.
    pendingPluginId = id;
    Intent i = new Intent(this, PluginWebActivity.class);
    i.putExtra("id", id);
    i.putExtra("url", url);
    i.putExtra("hint", hint);
    i.putExtra("script", script);
    try {
      startActivityForResult(i, REQ_PLUGIN_LOGIN);
    } catch (Exception e) {
      pendingPluginId = null;
      pushPluginResult(id, false, "登录页打不开：" + e.getMessage());
    }
  }

  /** 后台网络调用结果推回页面（onPluginHttp 事件）。 */
  void pushPluginHttp(String reqId, int status, String body) {
    // A null body is sent as an empty string; status goes in as a bare number.
    js("window.IxmeRix && window.IxmeRix.onPluginHttp("
        + JSONObject.quote(reqId) + "," + status + "," + JSONObject.quote(body == null ? "" : body) + ")");
  }

  /** 云端请求结果推回页面（CloudImpl.onNativeResponse）。 */
  void pushCloudResponse(String reqId, int status, String body) {
    js("window.CloudImpl && window.CloudImpl.onNativeResponse("
        + JSONObject.quote(reqId) + "," + status + "," + JSONObject.quote(body) + ")");
  }

  /** 导入批次推回页面（onIngestBatch 事件）。 */
  void pushIngest(String payload, String batchId, String source) {
    // batchId and source become a JS object literal as the second argument, for example
    // {batch_id:"b1",source:"s"}.
    js("window.IxmeRix && window.IxmeRix.onIngestBatch("
        + JSONObject.quote(payload) + ",{batch_id:"
        + JSONObject.quote(batchId) + ",source:" + JSONObject.quote(source) + "})");
  }
}
