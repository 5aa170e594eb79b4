package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import cn.ss.yxxishanyuan.service.MqttService;
import cn.ss.yxxishanyuan.service.PlcPollService;
import cn.ss.yxxishanyuan.utils.ModbusFrame;
import cn.ss.yxxishanyuan.utils.MqttFileLogger;
import cn.ss.yxxishanyuan.utils.SettingKey;
import cn.ss.yxxishanyuan.view.MainActivity;

import com.blankj.utilcode.util.SPStaticUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;

/** MQTT against the real broker, with the address saved as the Settings screen saves it. */
public class MqttTest extends AppHost {
    /**
     * Written on Paho's callback thread and read on the test thread, hence a concurrent map; only
     * the latest payload for each topic is kept.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private MqttClient client;

    /** A client of the test's own on the broker, keeping the last message of each topic. */
    private void subscribe(String... topics) throws MqttException {
        startBroker();
        // A unique client ID keeps the broker from dropping an earlier client that used the same
        // ID, and MemoryPersistence writes no files.
        client = new MqttClient(BROKER, "test-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        for (String topic : topics) {
            client.publish(topic, new byte[0], 1, true); // no retained message of an earlier run
            client.subscribe(topic, 1, (t, message) -> received.put(t, message.toString()));
        }
    }

    /** Retained, so that a client subscribing a moment later still gets it. */
    private void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, true);
    }

    @After
    public void closeClient() throws MqttException {
        if (client != null) {
            // a broker that was already running keeps no command for the next test
            for (String topic : new String[]{"/H1/cmd", "/H2/cmd"}) client.publish(topic, new byte[0], 1, true);
            // The short 100 ms timeouts keep teardown from waiting long on a slow broker.
            client.disconnectForcibly(100, 100);
            client.close();
        }
    }

    private PlcPollService connectedInBackground(String config) {
        startBroker();
        // The service starts without any activity and receives the house config directly; await
        // uses real time because connecting is background work.
        start(new Intent(app, PlcPollService.class));
        PlcPollService.getInstance().setConfig(config);
        await(() -> MqttService.getInstance().isConnected());
        return PlcPollService.getInstance();
    }

    /** The main screen in front, its page's config set and MQTT connected. */
    private MainActivity connectedInFront() {
        MainActivity main = (MainActivity) launch();
        // The bridge delivers the config as the page itself would, and idle(300) lets the app act
        // on it before the test waits for the connection.
        page(main).accept("setPlcConfig", CONFIG);
        idle(300);
        await(() -> MqttService.getInstance().isConnected());
        return main;
    }

    private long writes(StandIn gateway) {
        synchronized (gateway.lines) {
            // Counts the requests the gateway printed whose frame begins with slave 01 and
            // function 06, that is, the register writes.
            return gateway.lines.stream().filter(line -> line.startsWith("request 0106")).count();
        }
    }

    @Test
    public void pageConfigIsKeptAndTheStatusFollowsTheConnection() throws Exception {
        subscribe("/H1/status");
        connectedInFront();
        // The online status appears once the config names house H1 and MQTT connects; destroying
        // the service must then turn the same topic to offline.
        await(() -> "{\"online\":true}".equals(received.get("/H1/status")));
        stopService(PlcPollService.class);
        await(() -> "{\"online\":false}".equals(received.get("/H1/status")));
        start(new Intent(app, PlcPollService.class));
        // A fresh service start still reports H1, showing that the config outlived the destroyed
        // service.
        assertEquals("H1", PlcPollService.getInstance().getHouseId());
    }

    @Test
    public void cachedDataIsUploadedEveryThirtySeconds() throws Exception {
        subscribe("/H1/data");
        connectedInBackground(CONFIG);
        // idle advances the app's clock by 30 s, so the upload timer fires without a real wait,
        // and only the publish itself is awaited in real time.
        idle(30_000);
        await(() -> received.containsKey("/H1/data"));
        // The payload must carry room 1, which comes from CONFIG's roomTemplateList.
        assertTrue(received.get("/H1/data").contains("\"rooms\":[{\"roomSn\":1"));
    }

    /** Runs work on the main thread while the broker is stopped for 5 s; true if it came back sooner. */
    private boolean returnsWhileStalled(StandIn broker, Runnable work) {
        AtomicBoolean resumed = new AtomicBoolean();
        // SIGSTOP freezes the broker process without closing its sockets, so the app's connection
        // stays open but gets no answers.
        signal(broker, "STOP");
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                // the broker goes on at once
            }
            // resumed is set before CONT is sent, so work that only returned after the broker
            // resumed sees true, and the method then returns false.
            resumed.set(true);
            signal(broker, "CONT");
        }).start();
        work.run();
        boolean sooner = !resumed.get();
        // Waits for the broker to run again, so the next step starts with a live broker.
        await(resumed::get);
        return sooner;
    }

    private static void signal(StandIn program, String signal) {
        try {
            new ProcessBuilder("sh", "-c", "kill -" + signal + " " + program.process.pid()).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aStalledBrokerHoldsNeitherTheUploadNorPageMessagesOnTheMainThread() throws Exception {
        // A separate broker on port 1884 is the one frozen here, leaving any shared broker on 1883
        // untouched; the app is pointed at it before its service starts.
        StandIn broker = run("mosquitto", "-p", "1884");
        await(() -> broker.printed("running"));
        SPStaticUtils.put(SettingKey.MqttHost, "tcp://127.0.0.1:1884");
        connectedInBackground(CONFIG);
        // The 30-second upload, run by idle on the main thread, must return while the broker is
        // frozen.
        assertTrue(returnsWhileStalled(broker, () -> idle(30_000)));
        MainActivity main = (MainActivity) launch();
        assertTrue(returnsWhileStalled(broker, () -> {
            // The same must hold for a page message sent through the bridge.
            page(main).accept("sendMqttMessage", "/H1/event,{}");
            idle(0);
        }));
        client = new MqttClient("tcp://127.0.0.1:1884", "test-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        client.subscribe("/H1/#", 1, (t, message) -> received.put(t, message.toString()));
        // A client subscribed to every H1 topic must still see both the data upload and the event,
        // so neither was lost while the broker was frozen.
        await(() -> received.containsKey("/H1/data") && "{}".equals(received.get("/H1/event")));
    }

    @Test
    public void commandsAreWrittenScaledAndReachThePage() throws Exception {
        StandIn gateway = startGateway();
        subscribe();
        MainActivity main = connectedInFront();
        publish("/H1/cmd", "{\"type\":\"temp\",\"val\":22.5,\"room\":0,\"fengpan\":0}");
        // A val of 22.5 for room 0 goes to register 1 as 225, ten times the value, and the same
        // command also reaches the page through window.onMqttCmd.
        await(() -> gateway.printed("request " + ModbusFrame.writeRegister(1, 225)));
        await(() -> pageSaw(main).contains("window.onMqttCmd('{\"type\":\"temp\",\"val\":22.5"));

        // CONFIG has no room 2, so this command must write nothing; the switch command goes to
        // register 4, and a total of two writes proves the room 2 command was dropped.
        publish("/H1/cmd", "{\"type\":\"temp\",\"val\":20,\"room\":2,\"fengpan\":0}");
        publish("/H1/cmd", "{\"type\":\"switch\",\"val\":1,\"room\":0,\"fengpan\":0}");
        await(() -> gateway.printed("request " + ModbusFrame.writeRegister(4, 1)));
        assertEquals(2, writes(gateway));
    }

    @Test
    public void pageMessagesArePublishedAndLogged() throws Exception {
        subscribe("/H1/event");
        MainActivity main = connectedInFront();
        // The bridge argument is the topic, then a comma, then the payload.
        page(main).accept("sendMqttMessage", "/H1/event,{\"door\":\"open\"}");
        idle(0);
        await(() -> "{\"door\":\"open\"}".equals(received.get("/H1/event")));
        // The MqttFileLogger file must record both the topic and the payload of the published
        // message.
        String log = new String(Files.readAllBytes(Paths.get(MqttFileLogger.getLogFilePath())), StandardCharsets.UTF_8);
        assertTrue(log.contains("Topic: /H1/event"));
        assertTrue(log.contains("{\"door\":\"open\"}"));
    }

    @Test
    public void extraSceneSchedulesTheVacationAndWritesTheWindByTemplateVersion() {
        StandIn gateway = startGateway();
        PlcPollService service = connectedInBackground(CONFIG);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // val 1 must leave two alarms scheduled, and val 2 must clear them and write 2 to register
        // 5 (wind) and 0 to register 2 (scene).
        service.onCmd("/H1/cmd", "{\"type\":\"extraScene\",\"val\":1}");
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        service.onCmd("/H1/cmd", "{\"type\":\"extraScene\",\"val\":2}");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        await(() -> gateway.printed("request " + ModbusFrame.writeRegister(5, 2)));
        assertTrue(gateway.printed("request " + ModbusFrame.writeRegister(2, 0)));
    }

    @Test
    public void aConfigWithoutHouseOrPointsIsRefused() {
        start(new Intent(app, PlcPollService.class));
        PlcPollService service = PlcPollService.getInstance();
        // The first config is valid and sets H1. Each later one lacks houseId, has no points, or
        // is not JSON, and must leave H1 and its point table in place, so findWriteCode for
        // setTemp still gives register 3.
        service.setConfig(CONFIG);
        service.setConfig(CONFIG.replace("\"houseId\":\"H1\",", ""));
        service.setConfig("{\"houseId\":\"H2\",\"parlourAddress\":[]}");
        service.setConfig("not json");
        assertEquals("H1", service.getHouseId());
        assertEquals(3, service.findWriteCode("setTemp", 0, 0));
    }

    @Test
    public void aNewHouseCancelsTheVacationAndMovesTheSubscription() throws Exception {
        StandIn gateway = startGateway();
        subscribe();
        PlcPollService service = connectedInBackground(CONFIG);
        // A local scene change to 1 schedules the same two alarms, and switching the config to H2
        // must cancel them.
        service.onLocalSceneChanged(1);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        service.setConfig(CONFIG.replace("H1", "H2"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        await(() -> MqttService.getInstance().isConnected());
        // After the move, the /H2/cmd write of 0 to register 4 must appear, while the /H1/cmd
        // write of 1 must not have appeared.
        publish("/H1/cmd", "{\"type\":\"switch\",\"val\":1,\"room\":0,\"fengpan\":0}");
        publish("/H2/cmd", "{\"type\":\"switch\",\"val\":0,\"room\":0,\"fengpan\":0}");
        await(() -> gateway.printed("request " + ModbusFrame.writeRegister(4, 0)));
        assertFalse(gateway.printed("request " + ModbusFrame.writeRegister(4, 1)));
    }

    @Test
    public void commandsOnOtherTopicsAreIgnored() throws Exception {
        StandIn gateway = startGateway();
        subscribe();
        connectedInBackground(CONFIG);
        // The app's client is also subscribed to /H1/other, so that message reaches the app but
        // must not be written; only the /H1/cmd switch reaches register 4, leaving a single write.
        MqttService.getInstance().subscribe("/H1/other");
        publish("/H1/other", "{\"type\":\"switch\",\"val\":1,\"room\":0,\"fengpan\":0}");
        publish("/H1/cmd", "{\"type\":\"switch\",\"val\":0,\"room\":0,\"fengpan\":0}");
        await(() -> gateway.printed("request " + ModbusFrame.writeRegister(4, 0)));
        assertEquals(1, writes(gateway));
    }
}
