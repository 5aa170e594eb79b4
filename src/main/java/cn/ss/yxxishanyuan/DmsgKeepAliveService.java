/*
 * Foreground service that starts dmsg_exApp when created and then keeps the process in the
 * foreground with a low-importance notification. It returns START_STICKY, so after the system
 * kills it the service is recreated and onCreate runs dmsg_exApp.start() again. It cannot be
 * bound.
 */
package cn.ss.yxxishanyuan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.ss.yxxishanyuan.view.dmsg_exApp;

public class DmsgKeepAliveService extends Service {

    private static final String CHANNEL_ID = "dmsg_keep_alive_channel";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        // The result is only logged; startForeground runs either way, so a failed start still
        // leaves the service in the foreground.
        if (dmsg_exApp.start()) {
            Log.d("DmsgService", "dmsg_exApp 初始化成功");
        } else {
            Log.e("DmsgService", "dmsg_exApp 初始化失败");
        }
        // This must run soon after startForegroundService is called from App, or Android O and
        // later stops the app.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    private Notification createNotification() {
        // Channels exist only from Android O. Creating a channel with an existing ID leaves that
        // channel in place, so every onCreate may safely reach this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Dmsg保活服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Dmsg服务运行中")
                .setContentText("保持UDP通信连接")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
