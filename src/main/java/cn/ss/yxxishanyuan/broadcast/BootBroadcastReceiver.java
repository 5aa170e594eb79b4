/*
 * Starts PlcPollService at boot and then keeps watching it. On BOOT_COMPLETED it schedules a
 * repeating alarm that sends ACTION_CHECK back to this receiver every 60 seconds. Each check
 * restarts PlcPollService if no instance exists, or asks MqttService to reconnect if the service
 * exists but MQTT is not connected.
 */
package cn.ss.yxxishanyuan.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.ss.yxxishanyuan.service.MqttService;
import cn.ss.yxxishanyuan.service.PlcPollService;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * 安卓启动广播
     */
    static final String action_boot = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_CHECK = "cn.ss.yxxishanyuan.CHECK_COMMUNICATION";
    private static final long CHECK_INTERVAL_MS = 60_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither branch, so the receiver does
        // nothing.
        String action = intent == null ? null : intent.getAction();
        if (action_boot.equals(action)) {
            try {
                // A reboot clears all alarms, so the check alarm has to be scheduled again on
                // every boot.
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    Intent checkIntent = new Intent(context, BootBroadcastReceiver.class);
                    checkIntent.setAction(ACTION_CHECK);
                    // Request code 1002 with FLAG_UPDATE_CURRENT yields the same PendingIntent
                    // each time, so scheduling again replaces the earlier alarm rather than adding
                    // a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            context,
                            1002,
                            checkIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    // Elapsed realtime ignores wall-clock changes, and the WAKEUP type wakes the
                    // device. The first check comes 60000 ms after boot handling and then every
                    // 60000 ms, though the system may batch repeating alarms.
                    alarmManager.setRepeating(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + CHECK_INTERVAL_MS,
                            CHECK_INTERVAL_MS,
                            pendingIntent
                    );
                }
                Log.i("BootBroadcastReceiver", "通信服务巡检已安排，每60秒检查");
            } catch (RuntimeException e) {
                Log.e("BootBroadcastReceiver", "安排通信服务巡检失败", e);
            }
            // This runs even if scheduling the alarm threw, so the service still starts at boot.
            startCommunicationService(context);
        } else if (ACTION_CHECK.equals(action)) {
            // Each check takes at most one action: a missing service is restarted, and MQTT state
            // is only looked at while the service is running.
            if (PlcPollService.getInstance() == null) {
                Log.w("BootBroadcastReceiver", "通信服务未运行，重新启动");
                startCommunicationService(context);
            } else if (!MqttService.getInstance().isConnected()) {
                Log.w("BootBroadcastReceiver", "MQTT尚未连接，通信服务继续重试");
                MqttService.getInstance().reconnectIfNeeded();
            }
        }
    }

    private void startCommunicationService(Context context) {
        Intent serviceIntent = new Intent(context, PlcPollService.class);
        try {
            // On Android O and later, startForegroundService is needed here. A refused start is
            // logged, so onReceive never throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.i("BootBroadcastReceiver", "通信服务已请求启动");
        } catch (RuntimeException e) {
            Log.e("BootBroadcastReceiver", "启动通信服务失败", e);
        }
    }
}
