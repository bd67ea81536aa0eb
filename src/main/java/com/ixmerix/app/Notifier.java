/*
 * Posts reminder notifications that reopen MainActivity at the matching delivery, and records
 * which delivery keys have been shown. showOnce checks a SharedPreferences store of shown keys,
 * then canNotify, then show. Only a key whose notification was actually posted gets recorded, so a
 * false return leaves it free for a later retry. The key is also the notification tag, and
 * Scheduler.notifId derives the integer id from it, so posting the same key again replaces the
 * notification rather than adding another.
 */
package com.ixmerix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

/**
 * 到点通知：高优先级通道 + 声音 + 振动，锁屏可见；点进去打开对应提醒。
 *
 * 投递幂等：用投递键作为通知 tag，并由它映射出系统通知 id。
 */
public final class Notifier {
  /**
   * A user's changes to a channel stay attached to its id on the device.
   */
  public static final String CHANNEL_REMINDER = "ai_reminder_high";
  public static final String CHANNEL_INFO = "ai_reminder_info";

  private Notifier() {}

  /**
   * False when notifications are off for the whole app or, on API 26 and above, when the reminder
   * channel is missing or set to importance none; below API 26 only the app-wide switch counts.
   */
  public static boolean canNotify(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    ensureChannels(context);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel high = nm.getNotificationChannel(CHANNEL_REMINDER);
    return high != null && high.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * 以稳定键幂等投递：同键只展示一次，已展示过的键持久记录下来。
   * 返回 true = 已处理（本次展示了或历史上已展示过），false = 条件不满足稍后再试。
   */
  public static synchronized boolean showOnce(
      Context context, String key, String title, String body) {
    SharedPreferences sp =
        context.getSharedPreferences("presented_notifications", Context.MODE_PRIVATE);
    // An already shown key returns true without posting, so callers that treat true as done stop
    // retrying it.
    if (sp.contains(key)) return true;
    if (!canNotify(context)) return false;
    int id = Scheduler.notifId(key);
    boolean posted = show(context, key, id, title, body, key, true);
    if (posted) {
      // 只有真正发出通知才记为已投递
      long now = System.currentTimeMillis();
      // 顺手清理 7 天前的旧键，防无限增长
      SharedPreferences.Editor ed = sp.edit().putLong(key, now);
      for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
        if (e.getValue() instanceof Long && now - (Long) e.getValue() > 7L * 24 * 3600 * 1000) {
          ed.remove(e.getKey());
        }
      }
      // commit writes synchronously, so the record exists before true is returned.
      ed.commit();
    }
    return posted;
  }

  public static void ensureChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Creating a channel whose id already exists keeps the user's changes, so calling this on
    // every post is harmless.
    NotificationChannel high = new NotificationChannel(
        CHANNEL_REMINDER, "待办提醒", NotificationManager.IMPORTANCE_HIGH);
    high.setDescription("待办事项到点时推送，类似微信新消息");
    high.enableVibration(true);
    // Vibrate pattern in ms: wait 0, vibrate 260, pause 160, vibrate 260.
    high.setVibrationPattern(new long[]{0, 260, 160, 260});
    high.enableLights(true);
    high.setShowBadge(true);
    high.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(high);

    NotificationChannel info = new NotificationChannel(
        CHANNEL_INFO, "后台与同步", NotificationManager.IMPORTANCE_LOW);
    info.setDescription("连接状态、回执补发等低频提示");
    info.setShowBadge(false);
    nm.createNotificationChannel(info);
  }

  /** tag 为投递幂等键、id 为其映射出的整型；返回通知是否发出 */
  public static boolean show(Context context, String tag, int id, String title,
                             String body, String deliveryId, boolean withSound) {
    ensureChannels(context);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return false;

    Intent open = new Intent(context, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP brings the running MainActivity forward and delivers the intent
    // through onNewIntent.
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra(MainActivity.EXTRA_DELIVERY_ID, deliveryId == null ? "" : deliveryId);
    // The action includes the id and the time, so each post makes a distinct PendingIntent and an
    // older notification keeps its own delivery id under FLAG_UPDATE_CURRENT.
    open.setAction("com.ixmerix.app.OPEN:" + id + ":" + System.currentTimeMillis());
    PendingIntent pi = PendingIntent.getActivity(context, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // withSound picks the channel on API 26 and above; below that, the priority and defaults set
      // below take its place.
      b = new Notification.Builder(context, withSound ? CHANNEL_REMINDER : CHANNEL_INFO);
    } else {
      b = new Notification.Builder(context);
    }
    b.setSmallIcon(R.drawable.ic_stat_reminder)
        .setContentTitle(title == null ? "AI Reminder" : title)
        .setContentText(body == null ? "" : body)
        .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pi)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis());
    if (withSound) {
      b.setPriority(Notification.PRIORITY_HIGH);
      b.setVisibility(Notification.VISIBILITY_PUBLIC);
      b.setDefaults(Notification.DEFAULT_ALL);
    } else {
      b.setPriority(Notification.PRIORITY_LOW);
      b.setOnlyAlertOnce(true);
    }
    try {
      // A SecurityException returns false, so showOnce leaves the key unrecorded.
      nm.notify(tag, id, b.build());
      return true;
    } catch (SecurityException e) {
      return false;
    }
  }
}
