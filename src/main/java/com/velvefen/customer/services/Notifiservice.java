/*
 * Keeps the app in the foreground with an ongoing notification saying it is running and receiving
 * orders. The notification appears when the service is created and is removed when it is
 * destroyed. builder() is public and static, and it creates the "order" channel before returning a
 * builder.
 */
package com.velvefen.customer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.velvefen.customer.R;

public class Notifiservice extends Service {
    /**
     * A fixed ID, so posting again under it replaces this notification rather than adding another.
     */
    private static final int NOTIFY_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在运行，接收订单中")
                .setOngoing(true)
                .build();
        // Foreground status makes the system much less likely to kill the process while orders are
        // awaited.
        startForeground(NOTIFY_ID, notification);
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only by starting it; binding returns null.
        return null;
    }

    //通知构造器，Android 8.0以上需要通知渠道
    public static Notification.Builder builder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists adds nothing new and keeps any importance
            // the user has since changed, so this is repeated on every call.
            manager.createNotificationChannel(new NotificationChannel("order", "订单通知", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "order");
        } else {
            // Below Android 8.0 there are no channels, so the plain constructor is used.
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher);
    }
}
