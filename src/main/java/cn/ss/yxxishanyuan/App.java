/*
 * Sets up the application process once per start. It initialises the utility library and centred
 * toasts, installs a crash handler, sends a serial-port setup message on a background thread, and
 * starts the keep-alive foreground service. On a crash, the handler writes the report to two files
 * and schedules PlcPollService to start one second later. It then kills the process, so the
 * polling service comes back in a fresh process after an uncaught exception.
 */
package cn.ss.yxxishanyuan;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;

import cn.ss.yxxishanyuan.service.PlcPollService;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.view.v700.dmsg;
import cn.ss.yxxishanyuan.view.v700.dxml;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("AppStart", "应用进程开始初始化");
        // Runs first so that the utility calls below have the application context they work from.
        Utils.init(this);
        ToastUtils.getDefaultMaker().setGravity(Gravity.CENTER, 0, 0);

        CrashUtils.init(info -> {
            Log.e("AppCrash", "应用未捕获异常", info.getThrowable());
            // The timestamp is only precise to the second, and both writes pass true to append, so
            // two crashes in the same second end up in one file.
            String dateTime = TimeUtils.date2String(TimeUtils.getNowDate(), "yyyy_MM_dd-HH_mm_ss");
            // 1. 写入公开目录
            FileIOUtils.writeFileFromString(Constant.CrashFilePath + "HCC_Crash：" + dateTime + ".txt", info.toString(), true);
            // 2. 写入应用私有目录
            FileIOUtils.writeFileFromString(new File(getFilesDir(), "HCC_Crash_" + dateTime + ".txt"), info.toString(), true);
            info.getThrowable().printStackTrace();
            // The restart goes through AlarmManager because the alarm is held by the system and
            // still fires after killProcess below ends this process.
            Intent intent = new Intent(App.this, PlcPollService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending;
            // From Android O the service must be started as a foreground service, hence
            // getForegroundService. Request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent across crashes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pending = PendingIntent.getForegroundService(App.this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pending = PendingIntent.getService(App.this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // setAndAllowWhileIdle lets the one-second alarm fire even while the device is in
            // Doze, which plain set does not allow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending);
            }
            // Finishing the activities and then killing the process ends the app fully; from here
            // the restart depends only on the alarm set above.
            ActivityUtils.finishAllActivities();
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        // The setup message is sent off the main thread, and catching Throwable means any failure,
        // Errors included, is only logged and never stops onCreate.
        new Thread(() -> {
            try {
                dxml config = new dxml();
                config.setInt("/params/parity", 0);
                config.setInt("/params/speed", 3);
                config.setInt("/params/mode", 1);
                // config.toString() serialises the three integer params, and the result is sent to
                // the "/control/vt_uart/setup" path.
                dmsg.to("/control/vt_uart/setup", config.toString());
                Log.i("AppStart", "RS485配置请求已发送");
            } catch (Throwable e) {
                Log.e("AppStart", "RS485配置请求失败", e);
            }
        }, "rs485-setup").start();

        // DmsgKeepAliveService calls startForeground in its own onCreate, as
        // startForegroundService requires on Android O and later. If the platform refuses the
        // start, the RuntimeException is logged and initialisation still completes.
        Intent dmsgIntent = new Intent(this, DmsgKeepAliveService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(dmsgIntent);
            } else {
                startService(dmsgIntent);
            }
        } catch (RuntimeException e) {
            Log.e("AppStart", "Dmsg保活服务启动失败", e);
        }
        Log.i("AppStart", "应用进程初始化完成");
    }
}
