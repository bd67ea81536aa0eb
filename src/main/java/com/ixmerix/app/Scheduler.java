/*
 * Keeps the reminders the page sets and arms one AlarmManager alarm per reminder. Each reminder is
 * stored as JSON {at, title, body} under its key in the "reminders" preferences, so rescheduleAll
 * can arm them again after the process or the device restarted. At its time the Alarm receiver
 * posts the stored reminder through Notifier.showOnce with the key as delivery id, so a tap reopens
 * MainActivity at it, and the stored entry is removed once posted.
 */
package com.ixmerix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

/** 提醒闹钟：存储 + AlarmManager 定时，到点用 Notifier.showOnce 推送。 */
public final class Scheduler {
  public static final String ACTION_FIRE = "com.ixmerix.app.REMINDER";
  /** Reminders more than a day late when re-armed are dropped instead of posted. */
  private static final long MAX_LATE = 24L * 3600 * 1000;

  private Scheduler() {}

  /** String.hashCode is fixed by the language, so a key maps to the same id in every process. */
  public static int notifId(String key) {
    return (key == null ? 0 : key.hashCode()) & 0x7fffffff;
  }

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
  }

  /** 保存并定时；at 为毫秒时间戳。空 key 返回 false。 */
  public static boolean schedule(Context context, String key, long at, String title, String body) {
    if (key == null || key.isEmpty()) return false;
    try {
      String json = new JSONObject().put("at", at).put("title", title == null ? "" : title)
          .put("body", body == null ? "" : body).toString();
      store(context).edit().putString(key, json).commit();
    } catch (Exception e) {
      return false;
    }
    arm(context, key, at);
    return true;
  }

  public static void cancel(Context context, String key) {
    if (key == null) return;
    store(context).edit().remove(key).commit();
    AlarmManager am = context.getSystemService(AlarmManager.class);
    PendingIntent pi = pending(context, key);
    if (am != null) am.cancel(pi);
    pi.cancel();
  }

  /** 启动时调用：重新排好所有未投递的提醒；过去的立即触发，迟到超过一天的丢弃。 */
  public static void rescheduleAll(Context context) {
    long now = System.currentTimeMillis();
    for (Map.Entry<String, ?> e : store(context).getAll().entrySet()) {
      long at;
      try { at = new JSONObject(String.valueOf(e.getValue())).getLong("at"); } catch (Exception ex) { at = 0; }
      if (now - at > MAX_LATE) store(context).edit().remove(e.getKey()).commit();
      else arm(context, e.getKey(), at);
    }
  }

  private static PendingIntent pending(Context context, String key) {
    // The data URI makes every key its own PendingIntent even where request codes collide.
    Intent i = new Intent(context, Alarm.class).setAction(ACTION_FIRE)
        .setData(new Uri.Builder().scheme("ixmerix").authority("reminder").appendPath(key).build())
        .putExtra("key", key);
    return PendingIntent.getBroadcast(context, notifId(key), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void arm(Context context, String key, long at) {
    AlarmManager am = context.getSystemService(AlarmManager.class);
    if (am == null) return;
    PendingIntent pi = pending(context, key);
    // Exact alarms need the user's grant on API 31 and above; without it the alarm is inexact.
    if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } else {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  /** 闹钟到点：推送存储的提醒，推送成功后删除存储。 */
  public static class Alarm extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String key = intent == null ? null : intent.getStringExtra("key");
      String json = key == null ? null : store(context).getString(key, null);
      if (json == null) return;
      try {
        JSONObject o = new JSONObject(json);
        // A false showOnce (notifications off) keeps the entry, so the next rescheduleAll retries.
        if (Notifier.showOnce(context, key, o.optString("title"), o.optString("body"))) {
          store(context).edit().remove(key).commit();
        }
      } catch (Exception ignored) {}
    }
  }
}
