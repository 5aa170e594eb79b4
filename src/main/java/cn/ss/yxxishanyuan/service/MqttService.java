/*
 * Keeps one shared MQTT connection per process, bound to a house ID. It announces online and
 * offline state on that house's status topic, passes incoming command messages to a registered
 * callback, and publishes a supplied message on a fixed period. init starts a loop on a
 * single-thread scheduled executor that retries the connect every 5 seconds until the first
 * success; after that, Paho's automatic reconnect and reconnectIfNeeded take over. Connect, close,
 * reconnect and publish work all run on that executor, while the periodic timer runs on the main
 * looper. The volatile stopped and connectedOnce flags are shared across these threads and tell
 * queued work and callbacks whether the current connection is still wanted.
 */
package cn.ss.yxxishanyuan.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.ss.yxxishanyuan.utils.LogCat;
import cn.ss.yxxishanyuan.utils.MqttFileLogger;
import cn.ss.yxxishanyuan.utils.SettingKey;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 服务管理类（基于 Eclipse Paho MQTT 客户端）
 * 
 * <p>该类以单例模式管理应用的 MQTT 连接，支持以下功能：
 * <ul>
 *   <li>自动连接和重连到服务器（TLS 安全连接）</li>
 *   <li>消息发布和订阅</li>
 *   <li>定时消息发送（每 30 秒）</li>
 *   <li>遗嘱消息支持（连接断开时自动发送离线状态）</li>
 * </ul>
 * 
 * <p>使用步骤：
 * <ol>
 *   <li>初始化：调用 {@link #init(Context, String, String)} 开始异步连接</li>
 *   <li>注册回调：调用 {@link #setCmdHandler(CmdHandler)} 处理接收到的命令</li>
 *   <li>设置订阅：调用 {@link #subscribeCmd(String)} 订阅命令主题</li>
 *   <li>启动定时发送：调用 {@link #startPeriodicSend(String, MqttMessageSupplier)} 开始周期性消息发送</li>
 *   <li>停止使用：调用 {@link #disconnect()}</li>
 * </ul>
 * 
 * <p>重要参数说明：
 * <ul>
 *   <li>CLEAN_SESSION: true - 每次连接不保留会话状态</li>
 *   <li>AUTO_RECONNECT: true - 自动重连</li>
 *   <li>KEEP_ALIVE_INTERVAL: 60 秒 - 心跳间隔</li>
 *   <li>MQTT_SEND_INTERVAL: 30000 毫秒 - 定时发送周期</li>
 * </ul>
 */
public class MqttService {
    
    private static final String TAG = "MqttService";
    
    /** 命令接收回调接口：处理来自 MQTT broker 的命令消息 */
    public interface CmdHandler {
        /**
         * 接收到 MQTT 命令消息时调用
         * @param topic 消息主题
         * @param message 消息内容
         */
        void onCmd(String topic, String message);
    }

    /** 消息提供者接口：用于动态生成要发送的消息内容 */
    public interface MqttMessageSupplier {
        /**
         * 获取要发送的 MQTT 消息内容
         * @return 消息字符串，如果为 null 或空则不发送
         */
        String getMessage();
    }
    
    // ==================== MQTT 连接参数 ====================
    
    /** MQTT 服务器地址（使用 TLS 加密连接，端口 8883） */
    private static final String BROKER_URL = "ssl://mqtt-broker.example:8883";
    
    /** 用户名验证 */
    private static final String USERNAME = "YOUR_MQTT_USERNAME";
    
    /** 密码验证 */
    private static final String PASSWORD = "YOUR_MQTT_PASSWORD";
    
    /** 客户端 ID 前缀：后跟设备 ID 和时间戳确保唯一性 */
    private static final String CLIENT_ID_PREFIX = "hccpad_";
    
    /** 定时发送消息的间隔时间（毫秒）：30 秒 = 30000ms */
    private static final int MQTT_SEND_INTERVAL = 30 * 1000;
    
    /** 在线状态 JSON 消息：连接成功时发送 */
    private static final String STATUS_ONLINE = "{\"online\":true}";
    
    /** 离线状态 JSON 消息：遗嘱消息，连接断开时自动发送 */
    private static final String STATUS_OFFLINE = "{\"online\":false}";
    
    /** 单例实例 */
    private static MqttService instance;
    
    /** Paho MQTT 客户端实例 */
    private MqttClient mqttClient;
    
    /** 当前客户端 ID（前缀 + 设备 ID + 时间戳） */
    private String currentClientId;
    
    /** Android 应用上下文 */
    private Context context;
    
    /** 周期性消息发送任务 */
    private Runnable mqttSendRunnable;
    
    /** 是否正在周期性发送 */
    private boolean isPeriodicSendRunning = false;
    
    /** 主线程 Handler */
    private Handler mqttHandler;
    
    /** 在线状态主题（/<houseId>/status） */
    private volatile String statusTopic;
    
    /** MQTT 命令接收主题 */
    private volatile String cmdTopic;
    
    /** 命令处理回调 */
    private volatile CmdHandler cmdHandler;
    
    /** 周期性发送的主题 */
    private volatile String periodicTopic;
    
    /** 消息提供者：用于动态生成定时发送内容 */
    private volatile MqttMessageSupplier periodicSupplier;
    
    /** 服务是否已停止（防止异步任务操作已释放的资源） */
    private volatile boolean stopped = true;

    /** 当前配置的房屋 ID */
    private String currentHouseId;

    /** 是否已成功连接过 */
    private volatile boolean connectedOnce = false;

    /**
     * Bound to the main looper, so the periodic runnable always runs on the main thread, whichever
     * thread first creates the singleton.
     */
    private MqttService() {
        mqttHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 获取单例实例
     * @return MqttService 单例
     */
    public static synchronized MqttService getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new MqttService();
        }
        return instance;
    }

    /**
     * 设置命令接收回调
     * @param handler 命令处理回调接口
     */
    public void setCmdHandler(CmdHandler handler) {
        this.cmdHandler = handler;
    }
    
    /**
     * 订阅命令主题
     * <p>未连接时先记录主题，连接成功后自动订阅
     * @param topic 命令主题
     */
    public void subscribeCmd(String topic) {
        // The topic is stored before the connection check, so connectComplete can subscribe it
        // again after every connect; with a clean session the broker drops subscriptions on each
        // reconnect.
        this.cmdTopic = topic;
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.subscribe(topic, 1);
                LogCat.e(TAG, "MQTT订阅cmd成功: " + topic);
            } else {
                LogCat.e(TAG, "MQTT未连接，cmd订阅待重连后生效: " + topic);
            }
        } catch (MqttException e) {
            LogCat.e(TAG, "MQTT订阅cmd失败: " + e.getMessage());
        }
    }

    /**
     * 初始化 MQTT 连接（在后台线程异步连接，不阻塞 UI 线程）
     * 
     * @param context 应用上下文
     * @param deviceId 设备唯一标识符，用于生成 MQTT 客户端 ID
     * @param houseId 房屋 ID，用于构建状态主题（/<houseID>/status）
     */
    public synchronized void init(Context context, String deviceId, String houseId) {
        // An empty house ID returns without changing any state, so an existing connection is left
        // running.
        if (houseId == null || houseId.isEmpty()) {
            LogCat.e(TAG, "房屋ID为空，暂不建立MQTT连接和遗言");
            return;
        }

        // A false stopped flag means a connection loop is already active. Calling again with the
        // same house ID does nothing, so repeated init calls are harmless.
        if (!stopped) {
            if (houseId.equals(currentHouseId)) {
                return;
            }
            // Setting stopped first makes the old retry loop and connect callback ignore any
            // further events before the old client is closed.
            stopped = true;
            if (initialRetry != null) {
                initialRetry.cancel(false);
            }
            // The old client is closed on the executor before startConnection runs, so statusTopic
            // still holds the old value during the close. For a change from house "A" to "B",
            // offline goes to /A/status, and only then does statusTopic become /B/status.
            connectionExecutor.execute(() -> {
                closeConnection();
                synchronized (this) {
                    startConnection(context, deviceId, houseId);
                }
            });
            return;
        }

        // Reached on the first call and after disconnect, when no loop is running.
        startConnection(context, deviceId, houseId);
    }

    /**
     * 内部方法：实际的连接初始化逻辑
     */
    private void startConnection(Context context, String deviceId, String houseId) {
        // Set before the loop starts because each connect attempt uses statusTopic for the will.
        // For example, house "12" gives "/12/status".
        currentHouseId = houseId;
        statusTopic = "/" + houseId + "/status";
        stopped = false;
        // Reset so the new loop keeps retrying until this connection's own first success.
        connectedOnce = false;

        // 使用定时任务每 5 秒尝试初始化连接
        initialRetry = connectionExecutor.scheduleWithFixedDelay(() -> {
            // With a zero initial delay the first attempt runs at once. The fixed delay counts
            // from the end of each attempt, so a slow connect pushes the next try back. After
            // success the task keeps firing but skips its body until it is cancelled.
            if (!stopped && !connectedOnce) {
                try {
                    connectInitially(context, deviceId);
                } catch (RuntimeException e) {
                    LogCat.e(TAG, "MQTT连接重试失败: " + e.getMessage());
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * 连接 MQTT 服务器的核心方法
     */
    private void connectInitially(Context context, String deviceId) {
        this.context = context.getApplicationContext();

        // A new ID is built on every attempt. For example, device "d1" at time 123 ms gives
        // "hccpad_d1_123".
        currentClientId = CLIENT_ID_PREFIX + deviceId + "_" + System.currentTimeMillis();

        try {
            // The client from an earlier failed attempt is closed before it is replaced, so its
            // resources are released.
            if (mqttClient != null) {
                try { mqttClient.close(); } catch (MqttException ignore) { }
            }

            // 设置页保存的服务器地址优先，未保存时用默认地址
            String brokerUrl = SPStaticUtils.getString(SettingKey.MqttHost);
            // A saved value that is missing, empty or only whitespace falls back to the default
            // broker URL.
            if (StringUtils.isTrimEmpty(brokerUrl)) {
                brokerUrl = BROKER_URL;
            }
            // With memory persistence, in-flight QoS 1 state does not survive a process restart.
            mqttClient = new MqttClient(brokerUrl, currentClientId, new MemoryPersistence());

            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(USERNAME);
            options.setPassword(PASSWORD.toCharArray());
            options.setCleanSession(true);
            options.setConnectionTimeout(5);
            // Paho itself retries after connectionLost, and each success comes back through
            // connectComplete.
            options.setAutomaticReconnect(true);
            options.setKeepAliveInterval(60);

            // The will is retained and sent at QoS 1, so the broker publishes offline if the
            // client vanishes without a clean DISCONNECT, and late subscribers see the last state.
            options.setWill(statusTopic, STATUS_OFFLINE.getBytes(StandardCharsets.UTF_8), 1, true);

            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Events from a client that is being torn down are ignored, so they cannot
                    // subscribe or announce online.
                    if (stopped) {
                        return;
                    }
                    // Also set here because automatic reconnects and reconnectIfNeeded report
                    // success only through this callback.
                    connectedOnce = true;

                    // 订阅命令主题
                    String topic = cmdTopic;
                    if (topic != null && !topic.isEmpty()) {
                        subscribeCmd(topic);
                    }

                    // The publish blocks until it is acknowledged, so it is moved off Paho's
                    // callback thread. On the first connect the executor is still running
                    // connectInitially, so online is sent only after that call returns.
                    connectionExecutor.execute(() -> publishStatus(STATUS_ONLINE));
                }

                @Override
                public void connectionLost(Throwable cause) {
                    LogCat.e(TAG, "MQTT连接丢失: " + cause.getMessage());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // toString decodes the payload bytes into a string.
                    String payload = message.toString();
                    MqttFileLogger.logMqttReceived(topic, payload);
                    LogCat.e(TAG, "收到MQTT消息 - Topic: " + topic + ", Message: " + payload);
                    
                    CmdHandler handler = cmdHandler;
                    // Only a topic string exactly equal to cmdTopic reaches the handler. Messages
                    // from topics subscribed through subscribe() are only logged.
                    if (handler != null && topic.equals(cmdTopic)) {
                        // Exceptions are caught because a throw out of messageArrived makes Paho
                        // shut the connection down.
                        try {
                            handler.onCmd(topic, payload);
                        } catch (Exception e) {
                            LogCat.e(TAG, "处理cmd指令异常: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) { }
            });

            // This synchronous connect blocks the executor for up to the 5-second timeout. A
            // failure throws MqttException, which is caught below, and the loop tries again 5
            // seconds later.
            mqttClient.connect(options);
            if (mqttClient.isConnected()) {
                LogCat.e(TAG, "MQTT连接成功: " + currentClientId);
                connectedOnce = true;
            } else {
                LogCat.e(TAG, "MQTT连接失败");
            }
        } catch (MqttException e) {
            LogCat.e(TAG, "MQTT初始化失败: " + e.getMessage());
            Log.e(TAG, "MQTT初始化失败，设备时间=" + new Date(), e);
            // 异常不抛出；初始化轮询会继续尝试
        }
    }

    /**
     * One thread runs connects, closes, reconnects and publishes in order, so closeConnection
     * never overlaps a connect attempt.
     */
    private final ScheduledExecutorService connectionExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Assigned inside the monitor in startConnection and cancelled by init and disconnect.
     */
    private ScheduledFuture<?> initialRetry;

    /**
     * 发布 MQTT 消息
     * 
     * @param topic 目标主题
     * @param payload 消息内容（字符串）
     * @return 是否发送成功
     * 
     * <p>消息发送注意事项：
     * <ul>
     *   <li>消息质量级别 (QoS)：设置为 1（至少投递一次）</li>
     *   <li>消息保留标志 (Retain)：设置为 true（消息被服务器保留）</li>
     *   <li>未连接或发送异常时返回 false</li>
     * </ul>
     */
    public boolean publish(String topic, String payload) {
        // Read once: closing on the executor may clear or close the field meanwhile.
        MqttClient client = mqttClient;
        try {
            // A client that is null or disconnected returns false at once without raising an
            // error.
            if (client != null && client.isConnected()) {
                MqttMessage message = new MqttMessage(payload.getBytes());
                message.setQos(1);           // QoS: 至少投递一次
                // A retained message means the broker keeps the last value on each topic for new
                // subscribers.
                message.setRetained(true);   // 保留消息
                // MqttClient waits here for the QoS 1 acknowledgement, so callers keep this call
                // off the main thread.
                client.publish(topic, message);
                MqttFileLogger.logMqttSend(topic, payload);
                LogCat.e(TAG, "MQTT发送成功: " + topic);
                return true;
            } else {
                LogCat.e(TAG, "MQTT未连接，无法发送消息");
                return false;
            }
        } catch (MqttException e) {
            LogCat.e(TAG, "MQTT发送异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发布在线/离线状态消息
     * <p>内部方法，用于发布在线/离线状态消息到 statusTopic
     * @param payload 状态消息（{"online":true} 或 {"online":false}）
     */
    private void publishStatus(String payload) {
        // statusTopic is null before the first init, and in that case nothing is sent.
        String topic = statusTopic;
        if (topic != null && !topic.isEmpty()) {
            boolean ok = publish(topic, payload);
            if (!ok) {
                LogCat.e(TAG, "MQTT在线状态发送失败: " + topic);
            }
        }
    }

    /**
     * 订阅主题
     * 
     * @param topic 要订阅的主题
     * 
     * <p>订阅说明：
     * <ul>
     *   <li>QoS: 1（至少投递一次）</li>
     * </ul>
     */
    public void subscribe(String topic) {
        try {
            // Unlike subscribeCmd, the topic is not remembered, so after a reconnect with a clean
            // session the subscription is gone.
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.subscribe(topic, 1);
                LogCat.e(TAG, "MQTT订阅成功: " + topic);
            } else {
                LogCat.e(TAG, "MQTT未连接，无法订阅");
            }
        } catch (MqttException e) {
            LogCat.e(TAG, "MQTT订阅失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 检查 MQTT 连接状态
     * 
     * @return 如果已连接返回 true，否则返回 false
     */
    public boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    /**
     * 网络恢复时尝试重连 MQTT（仅在曾经连接成功且当前未连接时）
     */
    public void reconnectIfNeeded() {
        // Before the first success, the 5-second loop is responsible for connecting, so this
        // method only handles drops after that.
        if (stopped || !connectedOnce) {
            return;
        }
        if (isConnected()) {
            return;
        }
        connectionExecutor.execute(() -> {
            // Checked again on the executor because disconnect or a house change may happen while
            // this task waits in the queue.
            if (stopped) {
                return;
            }
            if (mqttClient != null && !mqttClient.isConnected()) {
                try {
                    mqttClient.reconnect();
                } catch (MqttException e) {
                    LogCat.e(TAG, "网络恢复后 MQTT 重连失败: " + e.getMessage());
                }
            }
        });
    }

    public void disconnect() {
        // Both flags are set on the caller's thread first, so queued tasks and callbacks see the
        // stop at once. cancel(false) lets a running attempt finish, and closeConnection is queued
        // behind it.
        stopped = true;
        connectedOnce = false;
        if (initialRetry != null) {
            initialRetry.cancel(false);
        }
        connectionExecutor.execute(this::closeConnection);
    }

    private void closeConnection() {
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    // Offline is published explicitly because a clean DISCONNECT tells the broker
                    // to drop the will.
                    publishStatus(STATUS_OFFLINE);
                    try {
                        mqttClient.disconnect();
                    } catch (MqttException e) {
                        // A failed DISCONNECT still ends the connection, so the client is closed
                        // below and does not reconnect by itself.
                        LogCat.e(TAG, "MQTT断开连接异常: " + e.getMessage());
                        mqttClient.disconnectForcibly();
                    }
                }
                mqttClient.close();
                LogCat.e(TAG, "MQTT已断开连接");
            }
            // After this, isConnected and publish return false and reconnectIfNeeded skips its
            // reconnect.
            mqttClient = null;
        } catch (MqttException e) {
            LogCat.e(TAG, "MQTT断开连接异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 启动周期性消息发送（每 30 秒发送一次）
     * 
     * @param topic 发送目标主题
     * @param messageSupplier 消息提供者，用于动态生成要发送的内容
     * 
     * <p>注意事项：
     * <ul>
     *   <li>如果已有定时任务在运行，会更新消息提供者而不重新启动任务</li>
     *   <li>消息发送失败不会导致定时任务停止</li>
     * </ul>
     */
    public synchronized void startPeriodicSend(String topic, MqttMessageSupplier messageSupplier) {
        // A second call while the task is running only swaps the topic and supplier; the timer is
        // not reset, so the next send keeps its old schedule.
        if (isPeriodicSendRunning && mqttSendRunnable != null) {
            periodicTopic = topic;
            periodicSupplier = messageSupplier;
            LogCat.e(TAG, "30秒定时任务已在运行，更新消息提供接口");
            return;
        }
        stopPeriodicSend();
        periodicTopic = topic;
        periodicSupplier = messageSupplier;
        mqttSendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    sendPeriodicMessage();
                } catch (Exception e) {
                    LogCat.e(TAG, "30秒定时发送异常: " + e.getMessage());
                } finally {
                    // Rescheduling in finally keeps the cycle going after failures.
                    // stopPeriodicSend clears the flag and removes the pending callback.
                    if (isPeriodicSendRunning) {
                        mqttHandler.postDelayed(this, MQTT_SEND_INTERVAL);
                    }
                }
            }
        };
        // The first send happens 30 s after start, not immediately. It is timed on the main
        // looper through mqttHandler; the publish itself runs on the connection executor.
        mqttHandler.postDelayed(mqttSendRunnable, MQTT_SEND_INTERVAL);
        // Each run reschedules itself after it ends. Starting at t=0 gives sends at about 30 s and
        // 60 s, each drifting by the run's own duration.
        isPeriodicSendRunning = true;
        LogCat.e(TAG, "30秒定时发送任务已启动");
    }

    private void sendPeriodicMessage() {
        // Each volatile field is read once into a local, so a concurrent stopPeriodicSend cannot
        // null it between the check and its use.
        MqttMessageSupplier supplier = periodicSupplier;
        String topic = periodicTopic;
        // The supplier is called on the main thread. A null or empty result skips only this round.
        String message = supplier == null ? null : supplier.getMessage();
        if (topic == null || topic.isEmpty() || message == null || message.isEmpty()) {
            LogCat.e(TAG, "30秒定时发送: 主题或消息为空，跳过");
            return;
        }
        // The publish waits for the broker's acknowledgement, so it is kept off the main looper.
        connectionExecutor.execute(() -> {
            boolean sent = publish(topic, message);
            if (!sent) {
                LogCat.e(TAG, "30秒定时发送: 未发送，等待下次重试");
            }
        });
    }

    /**
     * Also called from startPeriodicSend while that method holds the monitor, which is allowed
     * because Java monitors are reentrant.
     */
    public synchronized void stopPeriodicSend() {
        if (mqttSendRunnable != null) {
            mqttHandler.removeCallbacks(mqttSendRunnable);
            mqttSendRunnable = null;
            isPeriodicSendRunning = false;
            LogCat.e(TAG, "30秒定时发送任务已停止");
        }
        // The supplier and topic are cleared even when no task exists, so a send already queued
        // sees nulls and skips.
        periodicSupplier = null;
        periodicTopic = null;
    }
}
