/*
 * Posts a notification that opens ActivityLauncher when tapped, always under ID 1, so each call
 * replaces the previous one. Below API 26 it uses a NotificationCompat builder; from 26 on it
 * creates a channel and uses a platform Notification.Builder. The manager and both builders are
 * cached in static fields, so ticker, icon, time and the ongoing flag come from the first call
 * only, while title, text and tap intent are set again on every call.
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

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.ActivityLauncher;

public class NotificationHelper2 {

	private final static int NOTIFICATION_ID = 1;
	private static NotificationCompat.Builder compatBuilder;
	private static Notification.Builder channelBuilder;
	private static NotificationManager notificationManager;

	public static void showNotification(Context context, String title, String path) {
		final int version = android.os.Build.VERSION.SDK_INT;
		AppLogger.info("TPush", "showNotificationForFrequentUnBan Build.VERSION.SDK_INT:" + version);

		if(notificationManager==null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (version < 26) {
			
			// This setup runs on the first call only, so the ticker keeps the first title even
			// when later calls pass a new one.
			if(compatBuilder==null) {
				compatBuilder = new NotificationCompat.Builder(context);
				compatBuilder.setSmallIcon(R.drawable.appicon_small);
				compatBuilder.setTicker(title);//第一次提示消息的时候显示在通知栏上
			    long when = System.currentTimeMillis();
			    compatBuilder.setWhen(when);
			    compatBuilder.setOngoing(true);
			}
			Intent intent = new Intent(context, ActivityLauncher.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent and
			// issues a fresh one on each call.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);//设置点击后的Intent
			compatBuilder.setContentTitle(title);//下拉通知栏中的title
			compatBuilder.setContentText(path);//下拉通知栏中的内容
			compatBuilder.setContentIntent(contentIntent);
			
			Notification notification = compatBuilder.build();
			// Auto-cancel is added to the built notification so that a tap dismisses it.
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			Intent intent = new Intent(context, ActivityLauncher.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);//设置点击后的Intent
			
			// The channel, whose ID is the package name plus "1", is created only the first time
			// the builder is missing in this process.
			if(channelBuilder==null) {
				String channelId = context.getPackageName() + "1";

				CharSequence name = "消息推送";

				NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(mChannel);
				channelBuilder = new Notification.Builder(context,channelId);
				channelBuilder.setTicker(title);//第一次提示消息的时候显示在通知栏上
				channelBuilder.setSmallIcon(R.drawable.appicon_small);
						
			}

			channelBuilder.setContentIntent(contentIntent);
			channelBuilder.setContentTitle(title);//下拉通知栏中的title
			channelBuilder.setContentText(path);//下拉通知栏中的内容

			Notification notification = channelBuilder.build();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

}
