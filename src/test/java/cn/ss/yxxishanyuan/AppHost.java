package cn.ss.yxxishanyuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import cn.ss.yxxishanyuan.service.MqttService;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.MqttFileLogger;
import cn.ss.yxxishanyuan.utils.SettingKey;
import cn.ss.yxxishanyuan.view.JSInterface.JSMain;
import cn.ss.yxxishanyuan.view.MainActivity;

import com.blankj.utilcode.util.SPStaticUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the Android host's part under Robolectric: creates the activities and services the app
 * starts (the one below an opened activity is paused and stopped), idles the main looper, and
 * starts the stand-in programs. Hosts that the code names are pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    public static final String BROKER = "tcp://127.0.0.1:1883";
    /**
     * House H1: parlour temp, scene, setTemp, switch, wind on registers 1-5; room 1 temp and
     * setTemp on 10-11; room 1's fan setTemp on 20; vacation scene back on at 00:00.
     */
    public static final String CONFIG = ("{'houseId':'H1','bootTime':'00:00',"
            + "'parlourAddress':[{'code':1,'name':'temp'},{'code':2,'name':'scene'},{'code':3,'name':'setTemp'},"
            + "{'code':4,'name':'switch'},{'code':5,'name':'wind'}],"
            + "'roomReceptionList':[{'code':10,'name':'temp','roomSn':1},{'code':11,'name':'setTemp','roomSn':1}],"
            + "'windReceptionList':[{'code':20,'name':'setTemp','roomSn':1}],"
            + "'livingRoomTemplate':{'fields':{'name':'客厅','version':1}},"
            + "'roomTemplateList':[{'roomSn':1,'fields':{'roomSn':1,'name':'卧室','roomNo':9}}],"
            + "'windTemplateList':[{'roomSn':1,'fields':{'roomSn':1}}]}").replace('\'', '"');
    protected Application app;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<StandIn> standIns = new ArrayList<>();

    /**
     * Each test is a new app process on a panel whose shared storage is mounted (so crash
     * reports land there and not in /): the MQTT file log opens its file anew.
     */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field writer = MqttFileLogger.class.getDeclaredField("fileWriter");
        writer.setAccessible(true);
        writer.set(null, null);
        app = RuntimeEnvironment.getApplication();
        pointHostsHere();
    }

    protected void pointHostsHere() {
        Constant.UpdateHost = "http://127.0.0.1:1/";
        SPStaticUtils.put(SettingKey.MqttHost, BROKER);
    }

    @After
    public void shutDown() throws Exception {
        if (!activities.isEmpty()) activities.peek().pause().stop();
        while (!activities.isEmpty()) activities.pop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        // the process ends once MQTT's queued work, its goodbye included, is done
        Field mqttWork = MqttService.class.getDeclaredField("connectionExecutor");
        mqttWork.setAccessible(true);
        ((ExecutorService) mqttWork.get(MqttService.getInstance())).submit(() -> { }).get(15, TimeUnit.SECONDS);
        for (StandIn standIn : standIns) standIn.close();
        idle(0);
    }

    /** Opens the app as the launcher does and lets what it starts come up. */
    protected Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle(1000);
        return top();
    }

    protected Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Creates (or hands the intent to) the service or activity an intent names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void start(Intent intent) {
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (Service.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService((Class) type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } else {
            if (!activities.isEmpty()) activities.peek().pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class) type, intent).setup();
            if (!activities.isEmpty()) activities.peek().stop();
            activities.push(controller);
        }
    }

    /** Destroys a running service, as the system does when it kills it. */
    protected void stopService(Class<? extends Service> type) {
        services.remove(type).destroy();
    }

    /** Starts what the app asked for, and closes finished activities, resuming the one below. */
    protected void pump() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) start(intent);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) start(intent);
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) activities.peek().restart().resume();
        }
    }

    /** Moves the app's clock on by ms, running what falls due and starting what the app asks for. */
    protected void idle(long ms) {
        do {
            long step = Math.min(ms, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            pump();
            ms -= step;
        } while (ms > 0);
    }

    /** Waits in real time (up to 15 s) for background work, running the main looper meanwhile. */
    protected void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a stand-in program from the project root; it is stopped after the test. */
    protected StandIn run(String... command) {
        StandIn standIn = new StandIn(command);
        standIns.add(standIn);
        return standIn;
    }

    /** Starts the PLC gateway stand-in with the given register=value pairs. */
    protected StandIn startGateway(String... registers) {
        String[] command = new String[registers.length + 2];
        command[0] = "java";
        command[1] = "stubs/PlcGateway.java";
        System.arraycopy(registers, 0, command, 2, registers.length);
        StandIn gateway = run(command);
        await(() -> gateway.printed("listening"));
        return gateway;
    }

    /** Calls the app from the page, through the bridge the page holds. */
    protected static JSMain page(MainActivity main) {
        return (JSMain) shadowOf((WebView) main.findViewById(R.id.wv_home)).getJavascriptInterface("JSInterface");
    }

    /** What the app last asked the page to run, by loadUrl or evaluateJavascript. */
    protected static String pageSaw(MainActivity main) {
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.wv_home));
        return web.getLastLoadedUrl() + "\n" + web.getLastEvaluatedJavascript();
    }

    /** Starts the broker unless one is listening already. */
    protected void startBroker() {
        if (!listening(1883)) {
            run("mosquitto", "-c", "stubs/mosquitto.conf");
            await(() -> listening(1883));
        }
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A program started with its output lines collected. */
    public static class StandIn {
        final Process process;
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        StandIn(String... command) {
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println(command[command.length > 1 ? 1 : 0] + "> " + line);
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                    // the program ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public boolean printed(String text) {
            synchronized (lines) {
                for (String line : lines) if (line.contains(text)) return true;
            }
            return false;
        }

        void close() {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
