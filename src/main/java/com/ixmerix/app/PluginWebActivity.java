/*
 * Shows a plugin's login page for MainActivity.startPluginLogin: extras id, url, hint and script.
 * The hint sits above a WebView built in code; after every page load the script runs in the page,
 * and it reports a finished login by calling window.PluginLogin.done(payload). That returns
 * RESULT_OK with the payload in extra "payload"; backing out returns RESULT_CANCELED.
 */
package com.ixmerix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 插件登录页：显示提示 + WebView，页面脚本调用 PluginLogin.done(payload) 即登录完成。 */
public class PluginWebActivity extends Activity {
  private WebView web;
  private boolean finished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent in = getIntent();
    String url = in.getStringExtra("url");
    String hint = in.getStringExtra("hint");
    final String script = in.getStringExtra("script");

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    TextView tip = new TextView(this);
    tip.setText(hint == null || hint.isEmpty() ? "请在下方页面完成登录" : hint);
    int pad = (int) (12 * getResources().getDisplayMetrics().density);
    tip.setPadding(pad, pad, pad, pad);
    root.addView(tip, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    web = new WebView(this);
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.addJavascriptInterface(this, "PluginLogin");
    web.setWebViewClient(new WebViewClient() {
      // Login flows redirect across pages, so the script runs after each one finishes loading.
      @Override public void onPageFinished(WebView view, String loaded) {
        if (script != null && !script.isEmpty()) view.evaluateJavascript(script, null);
      }
    });
    if (url != null) web.loadUrl(url);
  }

  /** 页面脚本调用：window.PluginLogin.done(payload)。只认第一次。 */
  @JavascriptInterface
  public void done(final String payload) {
    runOnUiThread(new Runnable() { @Override public void run() {
      if (finished) return;
      finished = true;
      setResult(RESULT_OK, new Intent().putExtra("payload", payload == null ? "" : payload));
      finish();
    }});
  }

  @Override
  public void onBackPressed() {
    finished = true;
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onDestroy() {
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }
}
