/*
 * Shows one download notification, with id 1, that each call replaces in place: a progress
 * percentage, success, or failure. Below API 26 the work goes to showLargeIconNotification with a
 * NotificationCompat builder; from API 26 a high-importance channel is created and a platform
 * builder is used. Each builder is made on first use and then reused, so settings applied at
 * creation persist, while title, text and tap intent are reset on every call. cancelNotification
 * removes the notification.
 */
package com.obvetro.mythcall.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.home.HomeActivity;

public class NotificationHelper {
  
  /**
   * Used only below API 26; created on the first call and reused afterwards.
   */
  private NotificationCompat.Builder compatBuilder;
  /**
   * Used only from API 26; created together with its channel on the first call.
   */
  private Notification.Builder modernBuilder;
  private final NotificationManager notificationManager;
  private final Context context;
  
  public final static int NOTIFICATION_ID = 1;


  public NotificationHelper(final Context context) {
    this.context = context;
    notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
  }
  
  /**
   * 发送下载进度通知
   * 
   * @param progress 下载进度
   * @param filePath 下载完成的文件路径，非空时显示下载成功
   * @param errorMsg 失败信息，非空时显示下载失败
   */
  public void showProgressNotification(int progress, String filePath, String errorMsg) {
    // A non-empty filePath takes precedence over errorMsg. With both empty, the progress is shown,
    // for example "45%", with no tap action.
    if (Build.VERSION.SDK_INT < 26) {// 26以下使用兼容Builder
      showLargeIconNotification(progress, filePath, errorMsg);
    
    }else {// 新版本通知渠道
    
      if (modernBuilder == null) {
        // The channel id is the package name with "1" appended; for example, "a.b" becomes "a.b1".
        // The null check above means the channel is created only once per helper.
        String channelId = context.getPackageName() + 1;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "消息推送",
            NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
        modernBuilder = new Notification.Builder(context, channelId);
        
        String strTickerTextLoading = context.getString(R.string.loading_now);
        modernBuilder.setTicker(strTickerTextLoading);
        modernBuilder.setSmallIcon(R.drawable.noti_load);
          
      }

      if (!TextUtils.isEmpty(filePath)) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("savePath", filePath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT means each new success or failure intent
        // replaces the previous pending one, so its extras match the latest state.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        modernBuilder.setContentIntent(contentIntent);
        
        modernBuilder.setContentTitle(
            MyApplication.getAppContext().getString(R.string.noti_download_suc));
        modernBuilder.setContentText("");
        
      } else if (!TextUtils.isEmpty(errorMsg)) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("retry", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        modernBuilder.setContentIntent(contentIntent);
        
        modernBuilder.setContentTitle(
            MyApplication.getAppContext().getString(R.string.noti_download_fail));
        modernBuilder.setContentText(errorMsg);

      } else {
        String strTickerTextLoading = context.getString(R.string.loading_now);

        modernBuilder.setContentTitle(strTickerTextLoading);
        modernBuilder.setContentText(progress + "%");
        modernBuilder.setContentIntent(null);
      }

      Notification notification = modernBuilder.build();
      // Auto-cancel lets a tap on the notification dismiss it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notificationManager.notify(NOTIFICATION_ID, notification);
    }
  }

  private void showLargeIconNotification(int progress, String filePath, String errorMsg) {
    if (compatBuilder == null) {
      compatBuilder = new NotificationCompat.Builder(context);
      compatBuilder.setSmallIcon(R.drawable.noti_load);
        
      String strTickerTextLoading = context.getString(R.string.loading_now);
      compatBuilder.setTicker(strTickerTextLoading);
      long when = System.currentTimeMillis();
      // The time shown is fixed at the first call.
      compatBuilder.setWhen(when);
        
      // Ongoing is never cleared, so the compat notification cannot be swiped away in any state;
      // cancelNotification removes it.
      compatBuilder.setOngoing(true);
    }

    if (!TextUtils.isEmpty(filePath)) {
      Intent intent = new Intent(context, HomeActivity.class);
      intent.putExtra("savePath", filePath);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_CANCEL_CURRENT);
      compatBuilder.setContentIntent(contentIntent);
      
      compatBuilder.setContentTitle(
          MyApplication.getAppContext().getString(R.string.noti_download_suc));
      compatBuilder.setContentText("");
      
    } else if (!TextUtils.isEmpty(errorMsg)) {
      Intent intent = new Intent(context, HomeActivity.class);
      intent.putExtra("retry", true);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_CANCEL_CURRENT);
      compatBuilder.setContentIntent(contentIntent);
      
      compatBuilder.setContentTitle(
          MyApplication.getAppContext().getString(R.string.noti_download_fail));
      compatBuilder.setContentText(errorMsg);

    } else {
      String strTickerTextLoading = context.getString(R.string.loading_now);

      compatBuilder.setContentTitle(strTickerTextLoading);
      compatBuilder.setContentText(progress + "%");
      compatBuilder.setContentIntent(null);
    }

    Notification notification = compatBuilder.build();
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notificationManager.notify(NOTIFICATION_ID, notification);
  }
  
  /**
   * Removes the notification whichever builder posted it, because both use NOTIFICATION_ID.
   */
  public void cancelNotification() {
    notificationManager.cancel(NOTIFICATION_ID);
  }
}
