package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.ModbusFrame;
import cn.ss.yxxishanyuan.view.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The commands the page gives through its bridge, and the home key. */
public class PageTest extends AppHost {

    @Test
    public void systemInfoReachesThePage() {
        MainActivity main = (MainActivity) launch();
        page(main).accept("getSystemInfo", "");
        idle(0);
        // ANDROID_ID can be null under Robolectric, so the expected JSON uses an empty string in
        // that case, just as the page receives it.
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertTrue(pageSaw(main).contains("javascript:onGetSystemInfo({\"appCode\":\"YXXSY\",\"versionName\":\"1.1.4\",\"androidId\":\""
                + (androidId == null ? "" : androidId) + "\"})"));
        // Query leaves room null, and only floor=2 comes out, so getWebParams skips unset fields
        // rather than writing them as empty or null.
        assertEquals("floor=2", Constant.getWebParams(new Query()));
    }

    /** Parameters whose first field is unset. */
    static class Query {
        /**
         * Left null on purpose; getWebParams must drop this field.
         */
        String room;
        int floor = 2;
    }

    @Test
    public void mqttLogsAreExportedToDownloads() {
        MainActivity main = (MainActivity) launch();
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Registers a stream for a row in the Downloads collection, so the bytes the export writes
        // to the row it creates are captured in file and can be compared below.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), file);
        // A type with no log text after it must create no row at all; the insert list stays empty.
        page(main).accept("exportMqttLogs", "json");
        idle(0);
        assertTrue(resolver.getInsertStatements().isEmpty());

        // The type comes before the comma and the log text after it; that text becomes the file
        // body unchanged.
        page(main).accept("exportMqttLogs", "json,[{\"topic\":\"/H1/data\"}]");
        idle(0);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        // The name is mqtt_log_ plus a timestamp: a four-digit year, then two-digit month, day,
        // hour, minute and second, separated as shown, with the type as the extension.
        assertTrue(name.matches("mqtt_log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.json"));
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("[{\"topic\":\"/H1/data\"}]", new String(file.toByteArray(), StandardCharsets.UTF_8));
        // The toast repeats the generated name after the localised name of the Downloads folder.
        assertEquals("MQTT 日志已导出到 下载/" + name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vacationSceneSchedulesTheNextDayAndItsOpenAlarmSwitchesOn() {
        StandIn gateway = startGateway();
        MainActivity main = (MainActivity) launch();
        // 00:00 has passed today; 23:59 is still ahead (unless the test runs in that minute).
        for (String bootTime : new String[] {"00:00", "23:59"}) {
            page(main).accept("setPlcConfig", CONFIG.replace("00:00", bootTime));
            page(main).accept("setVacationScene", "1");
            List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
            Calendar open = Calendar.getInstance();
            open.set(Calendar.HOUR_OF_DAY, Integer.parseInt(bootTime.substring(0, 2)));
            open.set(Calendar.MINUTE, Integer.parseInt(bootTime.substring(3)));
            open.set(Calendar.SECOND, 0);
            open.set(Calendar.MILLISECOND, 0);
            // Expected open time: the boot time on tomorrow's date with seconds cleared. For a
            // boot time of 23:59 that is tomorrow at 23:59:00.000, and the second alarm must be
            // exactly 3,600,000 ms (one hour) later.
            open.add(Calendar.DAY_OF_YEAR, 1);
            assertEquals(open.getTimeInMillis(), alarms.get(0).getTriggerAtMs());
            assertEquals(open.getTimeInMillis() + 3600_000L, alarms.get(1).getTriggerAtMs());
            // The scene value is also kept in the "communication_service" preferences under
            // extra_scene.
            assertEquals(1, app.getSharedPreferences("communication_service", Context.MODE_PRIVATE).getInt("extra_scene", 0));
            // Switching the scene off must cancel both alarms, so the next loop pass starts with
            // an empty list and get(0) again finds the open alarm.
            page(main).accept("setVacationScene", "0");
            assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        }

        page(main).accept("setVacationScene", "1");
        // Takes the intent held by the open alarm's PendingIntent, so it can be delivered by hand
        // instead of waiting a day.
        Intent openAlarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).operation).getSavedIntent();
        // The JVM's clock can't be moved on a day: the open time is moved back to now instead.
        app.getSharedPreferences("communication_service", Context.MODE_PRIVATE).edit()
                .putLong("vacation_open_at", System.currentTimeMillis()).commit();
        // Handling the open alarm must write 1 to register 4 on the gateway, and then hand the
        // page the same switch command (val 1, room 0, fan 0) that an MQTT command would carry.
        start(openAlarm);
        await(() -> gateway.printed("request " + ModbusFrame.writeRegister(4, 1)));
        idle(0);
        assertTrue(pageSaw(main).contains("window.onMqttCmd('{\"type\":\"switch\",\"val\":1,\"room\":0,\"fengpan\":0}')"));
    }

    @Test
    public void backHomeMovesTheTaskToTheBack() {
        MainActivity main = (MainActivity) launch();
        page(main).accept("backHome", "");
        idle(0);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void theHomeKeyMovesTheTaskToTheBackAndOtherReasonsDoNot() {
        MainActivity main = (MainActivity) launch();
        // Only the "homekey" reason may move the task; a "recentapps" close leaves it in front.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle(0);
        assertFalse(shadowOf(main).isTaskMovedToBack());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(0);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
