/*
 * Checks the entry points Android itself calls: application start, the boot broadcast and its
 * repeating check, and the default uncaught-exception handler. logged searches Robolectric's
 * captured log by tag and text, and alarms returns the shadow alarm manager for checking scheduled
 * alarms.
 */
package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Process;

import cn.ss.yxxishanyuan.broadcast.BootBroadcastReceiver;
import cn.ss.yxxishanyuan.service.PlcPollService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The entry points Android calls: application start, boot, crash. */
public class SystemTest extends AppHost {

    /**
     * True when any message logged under tag contains text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void appStartSetsUpRs485AndKeepsTheDeviceBusAlive() {
        // On application start, the RS-485 setup goes over the device bus (logged under "dmsg")
        // with parity 0, speed 3 and mode 1.
        await(() -> logged("dmsg", "/control/vt_uart/setup"));
        assertTrue(logged("dmsg", "<params><parity>0</parity><speed>3</speed><mode>1</mode></params>"));
        pump();
        // The keep-alive service must run in the foreground with notification id 1001.
        DmsgKeepAliveService keepAlive = service(DmsgKeepAliveService.class);
        assertEquals(1001, shadowOf(keepAlive).getLastForegroundNotificationId());
        assertNotNull(shadowOf(keepAlive).getLastForegroundNotification());
        assertTrue(logged("dmsg", "dmsg_exApp started"));
    }

    @Test
    public void bootSchedulesChecksThatRestartTheServiceOrAskMqttToReconnect() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // Boot schedules a check that repeats every 60,000 ms on the elapsed-realtime clock,
        // waking the device, and also starts PlcPollService.
        ScheduledAlarm check = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, check.getType());
        assertEquals(60_000L, check.getIntervalMs());
        assertNotNull(service(PlcPollService.class));

        // With the service stopped, delivering the check broadcast by hand must bring it back.
        stopService(PlcPollService.class);
        Intent checkIntent = shadowOf(check.operation).getSavedIntent();
        app.sendBroadcast(checkIntent);
        idle(0);
        assertNotNull(PlcPollService.getInstance());

        // With the service running but MQTT not connected, the same check logs that MQTT is not
        // yet connected.
        app.sendBroadcast(checkIntent);
        idle(0);
        assertTrue(logged("BootBroadcastReceiver", "MQTT尚未连接"));
    }

    @Test
    public void otherActionsDoNothing() {
        pump();
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCrashIsReportedAndTheServiceComesBackBySecondAlarm() throws Exception {
        long before = System.currentTimeMillis();
        // Calls the installed default handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("测试崩溃"));
        // Exactly one report file starting with HCC_Crash_ is written to the files directory, and
        // it holds the exception message.
        File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("HCC_Crash_"));
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("测试崩溃"));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // The restart alarm uses wall-clock time, wakes the device, is at least 1000 ms after the
        // crash, and starts PlcPollService as a foreground service; the process then kills itself.
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertTrue(scheduled.get(0).getTriggerAtMs() >= before + 1000);
        Intent restart = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(PlcPollService.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(scheduled.get(0).operation).isForegroundService());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
