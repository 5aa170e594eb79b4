/*
 * Covers the installer screens: the maintenance screen reached by tapping the main screen, the
 * password screen, and the settings screen. open starts an activity and returns whatever is on top
 * afterwards; type and text set and read view text by id. The settings test saves values, resets
 * the shared Constant fields, and checks that starting LunchActivity loads the saved values back
 * into them. Finally, with a broker running, it checks that MqttService connects.
 */
package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.serialport.SerialPortFinder;
import android.widget.EditText;
import android.widget.TextView;

import cn.ss.yxxishanyuan.service.MqttService;
import cn.ss.yxxishanyuan.service.PlcPollService;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.SettingKey;
import cn.ss.yxxishanyuan.view.LunchActivity;
import cn.ss.yxxishanyuan.view.ManagerActivity;
import cn.ss.yxxishanyuan.view.PasswordActivity;
import cn.ss.yxxishanyuan.view.SettingActivity;

import com.blankj.utilcode.util.SPStaticUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The installer's screens: maintenance, password and settings. */
public class ScreensTest extends AppHost {

    /**
     * Relies on start leaving the new screen on top, so top() returns it.
     */
    private Activity open(Class<? extends Activity> screen) {
        start(new Intent(app, screen));
        return top();
    }

    /**
     * The id must belong to an EditText, or the cast throws.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    @Test
    public void fiveTapsOpenTheMaintenanceScreenWithBackRestartAndExit() {
        Activity main = launch();
        // Four taps must start nothing; only the fifth opens ManagerActivity, once pump has run
        // the start.
        for (int tap = 0; tap < 4; tap++) main.findViewById(R.id.tv_block).performClick();
        assertNull(shadowOf(app).peekNextStartedActivity());
        main.findViewById(R.id.tv_block).performClick();
        pump();
        Activity manager = top();
        assertTrue(manager instanceof ManagerActivity);

        manager.findViewById(R.id.tv_restart).performClick();
        // Restart relaunches LunchActivity with FLAG_ACTIVITY_CLEAR_TASK, so the old task's
        // screens are cleared.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(LunchActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        manager.findViewById(R.id.tv_exit).performClick();
        assertTrue(shadowOf(manager).isTaskMovedToBack());
        manager.findViewById(R.id.tv_back).performClick();
        assertTrue(manager.isFinishing());
    }

    @Test
    public void onlyTheRightPasswordOpensTheSettings() {
        Activity password = open(PasswordActivity.class);
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Shows version 1.1.4 and the device's ANDROID_ID, or nothing after the label when the ID
        // is null.
        assertEquals("软件编码：1.1.4 设备唯一码：" + (androidId == null ? "" : androidId), text(password, R.id.tv_version));
        // An empty entry, then a wrong one, must neither start a screen nor close this one.
        password.findViewById(R.id.btn_sure).performClick();
        type(password, R.id.et_secret, "123456");
        password.findViewById(R.id.btn_sure).performClick();
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(password.isFinishing());

        // The entry is padded with spaces; it is still accepted, so surrounding spaces are trimmed
        // before comparison.
        type(password, R.id.et_secret, "  <ADMIN_PASSWORD> ");
        password.findViewById(R.id.btn_sure).performClick();
        assertTrue(password.isFinishing());
        pump();
        assertTrue(top() instanceof SettingActivity);

        Activity again = open(PasswordActivity.class);
        again.findViewById(R.id.tv_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsAreShownSavedAndReadBackAtTheNextStart() {
        Activity settings = open(SettingActivity.class);
        assertEquals(Constant.ApiHost, text(settings, R.id.et_api_host));
        assertEquals(Constant.TenantId, text(settings, R.id.et_tenant_id));
        // The serial port hint is the Arrays.toString form of every device path the finder
        // reports.
        assertEquals(Arrays.toString(new SerialPortFinder().getAllDevicesPath()), text(settings, R.id.tv_serial_port_find));
        // The padded host is saved trimmed, as the readback below shows.
        type(settings, R.id.et_api_host, " http://127.0.0.1:8001/ ");
        type(settings, R.id.et_mqtt_host, "tcp://localhost:1883");
        type(settings, R.id.et_serial_port, "/dev/ttyS1");
        type(settings, R.id.et_tenant_id, "7");
        settings.findViewById(R.id.tv_save).performClick();
        idle(0);
        // The toast uses a view, so its text is read from the android.R.id.message child.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("保存成功", toast.getText().toString());
        assertTrue(settings.isFinishing());
        assertEquals("/dev/ttyS1", SPStaticUtils.getString(SettingKey.SerialPortPath));

        // The shared fields are overwritten so that the values shown next can only come from
        // storage; starting LunchActivity has to load the saved host and tenant back.
        Constant.ApiHost = "http://172.16.31.201:8001/";
        Constant.TenantId = "1";
        open(LunchActivity.class);
        Activity shown = open(SettingActivity.class);
        assertEquals("http://127.0.0.1:8001/", text(shown, R.id.et_api_host));
        assertEquals("7", text(shown, R.id.et_tenant_id));
        // A second save that changes only the API host must keep the MQTT host and serial port
        // saved earlier.
        type(shown, R.id.et_api_host, "http://127.0.0.1:8002/");
        shown.findViewById(R.id.tv_save).performClick();
        assertEquals("tcp://localhost:1883", SPStaticUtils.getString(SettingKey.MqttHost));
        assertEquals("/dev/ttyS1", SPStaticUtils.getString(SettingKey.SerialPortPath));

        // With a broker up and the saved MQTT host, starting the poll service with CONFIG must
        // lead MqttService to connect.
        startBroker();
        start(new Intent(app, PlcPollService.class));
        PlcPollService.getInstance().setConfig(CONFIG);
        await(() -> MqttService.getInstance().isConnected());
    }
}
