/*
 * Runs as a foreground Android service that reads PLC registers over UDP with Modbus frames,
 * caches the raw values, and feeds both a bound UI page and a periodic MQTT upload. Control passes
 * between two owners: while a UiListener is attached, the page sends frames through sendFromUi and
 * gets responses straight from onCallback; otherwise one background thread runs pollLoop and takes
 * responses from responseQueue. Any write sets a 5s pause in which reads and incoming responses
 * are dropped, and the written code is then read back first. Config JSON is persisted in
 * SharedPreferences, re-applied on creation, and (re)starts MQTT and polling. The vacation scene
 * arms exact alarms that restart the service with an action that writes the living-room switch.
 */
package cn.ss.yxxishanyuan.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.ss.yxxishanyuan.R;
import cn.ss.yxxishanyuan.entity.PlcConfig;
import cn.ss.yxxishanyuan.utils.ModbusFrame;
import cn.ss.yxxishanyuan.utils.MqttFileLogger;
import cn.ss.yxxishanyuan.utils.udp.UdpSender;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PLC前台轮询服务（常驻运行）
 * <ul>
 *   <li>前台Service + 部分WakeLock；</li>
 *   <li>无UI绑定时后台轮询PLC并通过 {@link MqttService} 定时上报；UI绑定时由页面经 {@link #sendFromUi} 收发；</li>
 *   <li>写操作下发后暂停轮询约5s，随后优先回读写入点；</li>
 *   <li>MQTT下行指令经 {@link #onCmd} 写入PLC；度假场景按 bootTime 安排次日开关定时。</li>
 * </ul>
 */
public class PlcPollService extends Service implements UdpSender.UdpCallback,
        MqttService.CmdHandler {
    private static final String TAG = "PlcPollService";
    /**
     * SharedPreferences file holding the config JSON, extraScene and the two vacation trigger
     * times, which are stored as wall-clock milliseconds.
     */
    private static final String PREFS = "communication_service";
    private static final String KEY_CONFIG = "plc_config";
    private static final String KEY_EXTRA_SCENE = "extra_scene";
    private static final String KEY_VACATION_OPEN_AT = "vacation_open_at";
    private static final String KEY_VACATION_CLOSE_AT = "vacation_close_at";
    /**
     * Intent actions carried by the vacation PendingIntents and handled in onStartCommand.
     */
    private static final String ACTION_VACATION_OPEN = "cn.ss.yxxishanyuan.VACATION_OPEN";
    private static final String ACTION_VACATION_CLOSE = "cn.ss.yxxishanyuan.VACATION_CLOSE";
    /** UI交接后的静默窗口；窗口内收到的响应会顺延该窗口。 */
    private static final long HANDOFF_QUIET_MS = 2000L;

    /**
     * Pause between the living-room, room, fan and alarm segments of one pollLoop cycle.
     */
    private static final long SEGMENT_INTERVAL_MS = 1000L;
    /** 发送读请求后的固定等待时间。 */
    private static final long WAIT_AFTER_SEND_MS = 1000L;
    /**
     * Number of "00" resends in pollOne after the first 1s wait, so a point that never answers
     * costs about 1000 + 5 × 200 = 2000ms of sleeping.
     */
    private static final int MAX_RETRY = 5;
    private static final long RETRY_INTERVAL_MS = 200L;
    private static final long PAUSE_ON_WRITE_MS = 5000L;
    /**
     * Minimum wall-clock gap between unforced pushes to the PlcDataListener; the push at the end
     * of each cycle ignores it.
     */
    private static final long PUSH_THROTTLE_MS = 2000L;
    private static final String CHANNEL_ID = "plc_poll_channel";
    private static final int NOTIFICATION_ID = 1002;

    /** 当前运行的服务实例 */
    private static volatile PlcPollService instance;
    /**
     * Set in onCreate and cleared in onDestroy, so callers get null whenever the service is not
     * alive.
     */
    public static PlcPollService getInstance() { return instance; }

    /** PLC数据变化回调（UI页面监听以刷新显示） */
    public interface PlcDataListener { void onPlcData(String uploadJson); }
    /** UI前台控制通道。UI页面通过它接收UDP响应与MQTT命令。 */
    public interface UiListener {
        void onUdpResponse(String frame);
        void onMqttCommand(String message);
    }

    /**
     * Replaced as a whole by setConfigInternal; readers copy it into a local variable first so one
     * pass works on a single config.
     */
    private volatile PlcConfig config;
    private volatile PlcDataListener listener;
    private volatile UiListener uiListener;
    private volatile int extraScene; // 1=度假
    /**
     * elapsedRealtime until which background polling and UI reads are blocked and incoming
     * responses are discarded; it is only read or written while holding this object's monitor.
     */
    private long handoffUntil;
    /**
     * Wall-clock time of the last push to the PlcDataListener, used by the throttle in
     * pushDataIfNeeded.
     */
    private volatile long lastPushTime = 0L;

    /** 区段缓存：客厅 点位名→原始值；房间/风机：roomSn → 点位名→原始值 */
    private final Map<String, Object> livingRoomCache = new LinkedHashMap<>();
    /**
     * Room and fan caches are keyed by roomSn, and each value maps a point name to its raw
     * register value.
     */
    private final Map<Integer, Map<String, Object>> roomCache = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> windCache = new LinkedHashMap<>();
    private final Map<String, Object> alarmCache = new LinkedHashMap<>();
    /** 每个PLC寄存器最后一次成功读取的时间；超过180秒按缺失上报 */
    private final Map<Integer, Long> lastReadByCode = new HashMap<>();
    /**
     * Points whose last successful read is older than this are reported as 0 in the MQTT upload.
     */
    private static final long MAX_PLC_DATA_AGE_MS = 180L * 1000L;

    /**
     * Guards the four caches and lastReadByCode, which the poll thread writes and the MQTT upload
     * and push paths read.
     */
    private final Object cacheLock = new Object();
    /**
     * Holds up to 16 responses, filled only in background mode; pollOne clears it before each
     * request so an answer to an earlier request is not taken for the current one.
     */
    private final LinkedBlockingQueue<String> responseQueue = new LinkedBlockingQueue<>(16);
    /** 写后待回读的地址码（去重） */
    private final LinkedBlockingQueue<Integer> readbackQueue = new LinkedBlockingQueue<>(32);
    /**
     * True from startPolling until stopPolling; pollLoop and every per-point loop check it to stop
     * early.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * A single-thread executor, so at most one pollLoop can run at a time.
     */
    private ExecutorService executor;
    private Future<?> pollingTask;
    private PowerManager.WakeLock wakeLock;

    private MqttService mqttService;
    /** 写操作暂停截止时刻（elapsedRealtime）；UI协同 */
    private volatile long pauseUntilElapsed;
    private ConnectivityManager connectivityManager;
    /**
     * Left null when registration fails, so onDestroy does not try to unregister it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startForeground(NOTIFICATION_ID, createNotification());
        acquireWakeLock();
        executor = Executors.newSingleThreadExecutor();
        MqttFileLogger.init(this);
        UdpSender.init(this);
        mqttService = MqttService.getInstance();
        mqttService.setCmdHandler(this);
        watchNetworkRecovery();
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cfgJson = sp.getString(KEY_CONFIG, null);
        if (cfgJson != null) {
            // persist=false keeps the stored JSON unchanged and lets the saved extraScene override
            // the template value.
            setConfigInternal(cfgJson, false);
            // Re-arms or catches up any vacation alarms that were pending before the process
            // restarted.
            restoreVacationAlarms();
        } else {
            Log.w(TAG, "尚无房屋配置，等待页面首次完成配置");
        }
        Log.d(TAG, "PlcPollService 已创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_VACATION_OPEN.equals(action) || ACTION_VACATION_CLOSE.equals(action)) {
                boolean open = ACTION_VACATION_OPEN.equals(action);
                SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String key = open ? KEY_VACATION_OPEN_AT : KEY_VACATION_CLOSE_AT;
                long triggerAt = sp.getLong(key, 0L);
                if (triggerAt > 0L && System.currentTimeMillis() >= triggerAt) {
                    sp.edit().remove(key).apply();
                    writePoint("switch", 0, 0, open ? 1 : 0);
                    UiListener ui = uiListener;
                    if (ui != null) {
                        ui.onMqttCommand("{\"type\":\"switch\",\"val\":" + (open ? 1 : 0)
                                + ",\"room\":0,\"fengpan\":0}");
                    }
                }
            }
        }
        // A sticky restart delivers a null intent, which the check above skips, while onCreate
        // restores config and alarms.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        uiListener = null;
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (mqttService != null) {
            mqttService.stopPeriodicSend();
            mqttService.setCmdHandler(null);
            mqttService.disconnect();
        }
        stopPolling();
        if (executor != null) { executor.shutdownNow(); executor = null; }
        releaseWakeLock();
        UdpSender.release();
        instance = null;
        super.onDestroy();
    }

    /** 设置并持久化PLC配置，自动触发轮询+MQTT启动 */
    public void setConfig(String cfgJson) {
        setConfigInternal(cfgJson, true);
    }

    /**
     * A JSON that fails to parse, is invalid, or has no houseId leaves the previous config in
     * force. A first config or a new houseId resets extraScene from the template field
     * "extraScene" (on restore the saved value wins), and a changed houseId also cancels vacation
     * alarms; the same houseId keeps the current extraScene. It then subscribes "/<houseId>/cmd",
     * initialises MQTT and re-evaluates background work, so houseId "A" uses "/A/cmd" and, later,
     * "/A/data".
     */
    private synchronized void setConfigInternal(String cfgJson, boolean persist) {
        PlcConfig parsedConfig;
        try { parsedConfig = GsonUtils.fromJson(cfgJson, PlcConfig.class); }
        catch (Exception e) { Log.e(TAG, "配置解析失败", e); return; }
        if (parsedConfig == null || !parsedConfig.isValid()
                || parsedConfig.houseId == null || parsedConfig.houseId.isEmpty()) {
            Log.w(TAG, "地址表或房屋ID无效，保留原配置");
            return;
        }
        // Read before config is replaced so a change of house can be detected.
        String oldHouseId = getHouseId();
        config = parsedConfig;
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (oldHouseId != null && !oldHouseId.equals(parsedConfig.houseId)) {
            cancelVacationAlarms();
        }
        if (oldHouseId == null || !oldHouseId.equals(parsedConfig.houseId)) {
            extraScene = parsedConfig.livingRoomTemplate != null && parsedConfig.livingRoomTemplate.fields != null
                    ? toInt(parsedConfig.livingRoomTemplate.fields.get("extraScene")) : 0;
            if (!persist) extraScene = sp.getInt(KEY_EXTRA_SCENE, extraScene);
        }
        // commit writes synchronously; a failure is only logged and the new config stays active in
        // memory.
        if (persist && !sp.edit().putString(KEY_CONFIG, cfgJson)
                .putInt(KEY_EXTRA_SCENE, extraScene).commit()) {
            Log.e(TAG, "房屋配置持久化失败");
        }
        Log.d(TAG, "地址表已设置：客厅" + size(parsedConfig.parlourAddress) +
                " 房间" + size(parsedConfig.roomReceptionList) +
                " 报警" + size(parsedConfig.alarmReceptionList));
        mqttService.subscribeCmd("/" + parsedConfig.houseId + "/cmd");
        mqttService.init(this, DeviceUtils.getAndroidID(), parsedConfig.houseId);
        updateBackgroundWork();
    }

    /** 原子绑定UI；UI始终优先，后台只在无UI时轮询。 */
    public synchronized void attachUiListener(UiListener uiListener, PlcDataListener plcListener) {
        if (this.uiListener == uiListener) return;
        this.uiListener = uiListener;
        this.listener = plcListener;
        beginHandoff();
        updateBackgroundWork();
    }

    /** 仅允许当前拥有者释放页面引用，避免旧页面误释放新页面。 */
    public synchronized void detachUiListener(UiListener uiListener) {
        if (this.uiListener != uiListener) return;
        this.uiListener = null;
        listener = null;
        beginHandoff();
        updateBackgroundWork();
    }

    /**
     * Discards queued responses and opens a 2s quiet window. onCallback pushes the window forward
     * on each response it receives, so polling resumes only after 2s without traffic, which
     * absorbs answers still on their way to the previous owner.
     */
    private void beginHandoff() {
        responseQueue.clear();
        handoffUntil = SystemClock.elapsedRealtime() + HANDOFF_QUIET_MS;
    }

    public synchronized boolean ownsUi(UiListener uiListener) {
        return this.uiListener == uiListener;
    }

    /**
     * UI reads need ownership, no write pause, and an expired handoff window.
     */
    public synchronized boolean canUiPoll(UiListener uiListener) {
        return ownsUi(uiListener) && !isWritePaused()
                && SystemClock.elapsedRealtime() >= handoffUntil;
    }

    /** UI经服务下发帧：读帧受交接/写暂停限制，写帧触发写暂停 */
    public synchronized boolean sendFromUi(UiListener uiListener, String frameHex) {
        if (!ownsUi(uiListener) || frameHex == null) return false;
        String normalized = frameHex.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (normalized.equals("00") || normalized.startsWith("0103")) {
            if (!canUiPoll(uiListener)) return false;
        } else if (normalized.startsWith("0106") || normalized.startsWith("0110")) {
            pauseForWrite();
        }
        UdpSender.send(normalized);
        return true;
    }

    /**
     * Called from the poll thread, so the interrupt check sees cancellation from stopPolling.
     */
    private synchronized boolean canPollInBackground() {
        return uiListener == null && running.get() && !Thread.currentThread().isInterrupted()
                && !isWritePaused() && SystemClock.elapsedRealtime() >= handoffUntil;
    }

    /**
     * Checking and sending under one lock means an attach, handoff or write pause cannot occur
     * between the check and the send.
     */
    private synchronized boolean sendBackgroundPoll(String frameHex) {
        if (!canPollInBackground()) return false;
        UdpSender.send(frameHex);
        return true;
    }

    /**
     * Background polling and periodic upload to "/<houseId>/data" run only when no UI is attached
     * and a valid config exists; startPolling does nothing if already running. getCachedDataJson
     * is handed over as the source of each periodic payload.
     */
    private synchronized void updateBackgroundWork() {
        PlcConfig cfg = config;
        if (uiListener == null && cfg != null && cfg.isValid()) {
            startPolling();
            if (mqttService != null) {
                mqttService.startPeriodicSend("/" + cfg.houseId + "/data", this::getCachedDataJson);
            }
        } else {
            stopPolling();
            if (mqttService != null) mqttService.stopPeriodicSend();
        }
    }

    /** 通过常驻MQTT连接发布消息。 */
    public boolean publish(String topic, String payload) {
        return mqttService != null && mqttService.publish(topic, payload);
    }

    /** 网络可用时触发MQTT重连。 */
    private void watchNetworkRecovery() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (mqttService != null) mqttService.reconnectIfNeeded();
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivityManager.registerNetworkCallback(
                        new NetworkRequest.Builder().build(), networkCallback);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "网络恢复监听注册失败", e);
            networkCallback = null;
        }
    }

    public String getHouseId() { return config != null ? config.houseId : null; }
    public boolean isPolling() { return running.get(); }

    /** 按类型+房间+风机查找可写PLC地址码；未找到返回-1 */
    public int findWriteCode(String type, int room, int fengpan) {
        PlcConfig cfg = config;
        if (cfg == null || type == null) return -1;
        if ("tempSet".equals(type)) type = "setTemp";
        if (room == 0) {
            if (cfg.parlourAddress != null) {
                for (PlcConfig.PlcPoint p : cfg.parlourAddress)
                    if (type.equals(p.name)) return p.code;
            }
        } else if (fengpan == 0 && cfg.roomReceptionList != null) {
            for (PlcConfig.PlcPoint p : cfg.roomReceptionList)
                if (p.roomSn == room && type.equals(p.name)) return p.code;
        }
        if (room != 0 && fengpan != 0 && cfg.windReceptionList != null) {
            for (PlcConfig.PlcPoint p : cfg.windReceptionList)
                if (p.roomSn == room && type.equals(p.name)) return p.code;
        }
        return -1;
    }

    // ===================== 轮询控制 =====================

    public synchronized void startPolling() {
        if (config == null || !config.isValid() || executor == null || executor.isShutdown()) return;
        if (running.compareAndSet(false, true)) {
            synchronized (cacheLock) {
                livingRoomCache.clear(); roomCache.clear(); windCache.clear(); alarmCache.clear();
                lastReadByCode.clear();
            }
            readbackQueue.clear();
            pollingTask = executor.submit(this::pollLoop);
            Log.d(TAG, "轮询已启动");
        }
    }

    /**
     * cancel(true) interrupts the poll thread, which is usually sleeping, so pollLoop leaves
     * through InterruptedException.
     */
    public synchronized void stopPolling() {
        running.set(false);
        if (pollingTask != null) { pollingTask.cancel(true); pollingTask = null; }
        responseQueue.clear();
        readbackQueue.clear();
    }

    /** 写操作暂停轮询（PLC优先执行写指令）。
     *  供 {@link #writePoint} 与 UI下发入口调用 */
    public synchronized void pauseForWrite() {
        pauseUntilElapsed = SystemClock.elapsedRealtime() + PAUSE_ON_WRITE_MS;
        responseQueue.clear();
    }

    private boolean isWritePaused() {
        return SystemClock.elapsedRealtime() < pauseUntilElapsed;
    }

    /** 请求回读该PLC地址；轮询恢复后优先执行 */
    public void requestReadback(int code) {
        synchronized (cacheLock) { lastReadByCode.remove(code); }
        if (running.get() && !readbackQueue.contains(code)) readbackQueue.offer(code);
    }

    /** 设置并持久化附加场景（1=度假） */
    public void setExtraScene(int extraScene) {
        this.extraScene = extraScene;
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_EXTRA_SCENE, extraScene).apply();
    }

    /** 进入其它场景取消既有度假定时，进入度假后重新排程。 */
    public void onLocalSceneChanged(int scene) {
        cancelVacationAlarms();
        if (scene >= 0) {
            setExtraScene(scene);
            if (scene == 1) scheduleVacationAlarms();
        }
    }

    // ===================== UDP响应回调 =====================

    @Override
    public synchronized void onCallback(String hex) {
        long now = SystemClock.elapsedRealtime();
        if (now < handoffUntil) {
            handoffUntil = now + HANDOFF_QUIET_MS;
            return;
        }
        if (isWritePaused()) return;
        UiListener ui = uiListener;
        if (ui != null) ui.onUdpResponse(hex);
        else if (running.get() && !responseQueue.offer(hex)) {
            // 队列已满时丢弃最旧响应，防止陈旧响应积压。
            responseQueue.poll();
            responseQueue.offer(hex);
        }
    }

    // ===================== MQTT下行指令 =====================

    /**
     * MQTT cmd 入口：格式{type,val,room,fengpan}。
     * 例：{"type":"temp","val":22,"room":1,"fengpan":0}。
     * 匹配不到PLC地址仅告警；写入成功且UI在时转发给页面。
     */
    @Override
    public void onCmd(String topic, String msg) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> cmd = GsonUtils.fromJson(msg, Map.class);
            if (cmd == null || cmd.get("type") == null || cmd.get("val") == null) return;
            String type = String.valueOf(cmd.get("type"));
            double val = toDouble(cmd.get("val"));
            int room = toInt(cmd.get("room"));
            int fengpan = toInt(cmd.get("fengpan"));
            boolean updated;
            if ("extraScene".equals(type)) {
                if (findWriteCode("scene", 0, 0) < 0
                        || ((int) Math.round(val) == 2 && findWriteCode("wind", 0, 0) < 0)) {
                    Log.w(TAG, "MQTT 场景命令缺少 PLC 地址，未更新页面");
                    return;
                }
                setExtraScene((int) Math.round(val));
                cancelVacationAlarms();
                if ((int) Math.round(val) == 1) scheduleVacationAlarms();
                // Vacation alarms are re-armed before the write so value 1 schedules the next-day
                // switching.
                updated = writePoint("scene", 0, 0, 0); // 附加场景下PLC场景写0
                if ((int) Math.round(val) == 2) {
                    PlcConfig cfg = config;
                    int version = cfg != null && cfg.livingRoomTemplate != null
                            && cfg.livingRoomTemplate.fields != null
                            ? toInt(cfg.livingRoomTemplate.fields.get("version")) : 0;
                    // &= leaves updated false if either write had no address.
                    updated &= writePoint("wind", 0, 0, version == 1 ? 2 : 3);
                }
            } else {
                if (findWriteCode(type, room, fengpan) < 0) {
                    Log.w(TAG, "MQTT 命令缺少 PLC 地址，未更新页面: " + type + " room=" + room);
                    return;
                }
                if ("scene".equals(type) || "mode".equals(type)) cancelVacationAlarms();
                // Scene arrives 1-based and is stored 0-based, the reverse of the +1 in the
                // publish conversions; a direct scene also clears the extra scene.
                if ("scene".equals(type)) { setExtraScene(0); val -= 1; }
                // Living-room and room temperature, humidity and set point are written in tenths,
                // e.g. 22.5 becomes 225; fan points keep the value as sent.
                boolean tenths = ("temp".equals(type) || "hum".equals(type)
                        || "tempSet".equals(type)) && fengpan == 0;
                updated = writePoint(type, room, fengpan, (int) Math.round(tenths ? val * 10 : val));
            }
            // 写入成功后通知页面同步显示。
            UiListener ui = uiListener;
            if (updated && ui != null) ui.onMqttCommand(msg);
        } catch (Exception e) {
            Log.e(TAG, "MQTT 命令处理失败: " + msg, e);
        }
    }

    /** 写入单点：查PLC地址 + 暂停轮询5s + 下发写帧 + 请求回读 */
    private boolean writePoint(String type, int room, int fengpan, int phyVal) {
        int code = findWriteCode(type, room, fengpan);
        if (code < 0) {
            Log.w(TAG, "MQTT 命令未找到 PLC 地址: " + type + " room=" + room);
            return false;
        }
        synchronized (this) {
            pauseForWrite();
            UdpSender.send(ModbusFrame.writeRegister(code, phyVal));
        }
        requestReadback(code);
        Log.d(TAG, "MQTT 命令已下发 PLC: " + type + " code=" + code + " value=" + phyVal);
        return true;
    }

    // ===================== 度假场景定时切回 =====================

    private void scheduleVacationAlarms() {
        PlcConfig cfg = config;
        if (cfg == null || cfg.bootTime == null) {
            Log.w(TAG, "度假场景缺少 bootTime，无法安排次日定时");
            return;
        }
        try {
            String[] parts = cfg.bootTime.split(":");
            Calendar opening = Calendar.getInstance();
            opening.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            opening.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            opening.set(Calendar.SECOND, 0);
            opening.set(Calendar.MILLISECOND, 0);
            opening.add(Calendar.DAY_OF_YEAR, 1);
            long open = opening.getTimeInMillis();
            long close = open + 3600_000L;
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_VACATION_OPEN_AT, open)
                    .putLong(KEY_VACATION_CLOSE_AT, close)
                    .commit();
            scheduleVacationAlarm(true, open);
            scheduleVacationAlarm(false, close);
        } catch (Exception e) {
            Log.e(TAG, "度假场景 bootTime 格式错误: " + cfg.bootTime, e);
        }
    }

    /**
     * A future opening is re-armed. If the opening passed while the service was down but closing
     * is still ahead, the switch is turned on now; for example with 07:00–08:00 and a restart at
     * 07:20 the switch goes on at once and closing fires at 08:00. A past closing time is dropped.
     */
    private void restoreVacationAlarms() {
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long open = sp.getLong(KEY_VACATION_OPEN_AT, 0L);
        long close = sp.getLong(KEY_VACATION_CLOSE_AT, 0L);
        if (open > now) {
            scheduleVacationAlarm(true, open);
        } else if (open > 0L && close > now) {
            sp.edit().remove(KEY_VACATION_OPEN_AT).apply();
            writePoint("switch", 0, 0, 1);
        }
        if (close > now) scheduleVacationAlarm(false, close);
        else if (close > 0L) sp.edit().remove(KEY_VACATION_CLOSE_AT).apply();
    }

    /**
     * Cancelling needs PendingIntents equal to the scheduled ones, so vacationPendingIntent
     * rebuilds them with the same action and request code; clearing the keys also neutralises any
     * intent already delivered.
     */
    private void cancelVacationAlarms() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(vacationPendingIntent(true));
            am.cancel(vacationPendingIntent(false));
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_VACATION_OPEN_AT)
                .remove(KEY_VACATION_CLOSE_AT)
                .apply();
    }

    /**
     * An exact wall-clock alarm that wakes the device; on API 23 and above it may also fire while
     * the device is idle.
     */
    private void scheduleVacationAlarm(boolean open, long triggerAt) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = vacationPendingIntent(open);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /**
     * Request codes 1 and 2 keep the two alarms from replacing each other. On API 26 and above the
     * alarm starts the service as a foreground service, which onCreate satisfies by calling
     * startForeground.
     */
    private PendingIntent vacationPendingIntent(boolean open) {
        Intent intent = new Intent(this, PlcPollService.class);
        intent.setAction(open ? ACTION_VACATION_OPEN : ACTION_VACATION_CLOSE);
        int requestCode = open ? 1 : 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(this, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ===================== 轮询主循环（后台线程） =====================

    /** 轮询周期：待回读点 → 客厅 → 房间 → 风机 → 报警，段间间隔1s；每轮结束强制推送一次缓存 */
    private void pollLoop() {
        try {
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                PlcConfig cfg = config;
                if (cfg == null || !cfg.isValid()) { Thread.sleep(1000); continue; }
                if (!canPollInBackground()) {
                    Thread.sleep(100);
                    continue;
                }
                pollPendingReadbacks(cfg);
                // ① 客厅
                pollSegment(cfg.parlourAddress, "masterControl", 0);
                sleep(SEGMENT_INTERVAL_MS);
                // ② 房间
                pollRoomSegment(cfg);
                sleep(SEGMENT_INTERVAL_MS);
                // ③ 风机
                pollWindSegment(cfg);
                sleep(SEGMENT_INTERVAL_MS);
                // ④ 报警
                pollSegment(cfg.alarmReceptionList, "alarm", 0);
                sleep(SEGMENT_INTERVAL_MS);
                // true bypasses the 2s throttle, so the listener gets a full snapshot at the end
                // of each completed cycle.
                pushDataIfNeeded(true);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "轮询循环被中断");
            // Re-sets the interrupt flag that InterruptedException cleared before the task ends.
            Thread.currentThread().interrupt();
        }
    }

    /** 优先处理写入点回读。 */
    private void pollPendingReadbacks(PlcConfig cfg) throws InterruptedException {
        while (running.get() && !isWritePaused()) {
            Integer code = readbackQueue.poll();
            if (code == null) break;
            String addressType = "masterControl";
            PlcConfig.PlcPoint point = findPoint(cfg.parlourAddress, code);
            if (point == null) {
                addressType = "room";
                point = findPoint(cfg.roomReceptionList, code);
            }
            if (point == null) {
                addressType = "wind";
                point = findPoint(cfg.windReceptionList, code);
            }
            if (point == null) continue;
            int value = pollOne(code);
            if (value != Integer.MIN_VALUE) applyValue(addressType, point.roomSn, point, value);
        }
    }

    private PlcConfig.PlcPoint findPoint(List<PlcConfig.PlcPoint> points, int code) {
        if (points == null) return null;
        for (PlcConfig.PlcPoint point : points) {
            if (point.code == code) return point;
        }
        return null;
    }

    /** 轮询一段点位；停止或写暂停时中断 */
    private void pollSegment(List<PlcConfig.PlcPoint> seg, String addressType, int roomSn)
            throws InterruptedException {
        if (seg == null) return;
        for (PlcConfig.PlcPoint p : seg) {
            if (!running.get() || isWritePaused()) break;
            int value = pollOne(p.code);
            if (value != Integer.MIN_VALUE) applyValue(addressType, roomSn, p, value);
            // 读取失败时保留原缓存
        }
    }

    /** 轮询房间点位 */
    private void pollRoomSegment(PlcConfig cfg) throws InterruptedException {
        if (cfg.roomReceptionList == null || cfg.roomReceptionList.isEmpty()) return;
        for (PlcConfig.PlcPoint p : cfg.roomReceptionList) {
            if (!running.get() || isWritePaused()) return;
            int value = pollOne(p.code);
            if (value != Integer.MIN_VALUE) applyValue("room", p.roomSn, p, value);
        }
    }

    /**
     * Fan points are grouped in windCache by their own roomSn.
     */
    private void pollWindSegment(PlcConfig cfg) throws InterruptedException {
        if (cfg.windReceptionList == null) return;
        for (PlcConfig.PlcPoint p : cfg.windReceptionList) {
            if (!running.get() || isWritePaused()) break;
            int value = pollOne(p.code);
            if (value != Integer.MIN_VALUE) applyValue("wind", p.roomSn, p, value);
        }
    }

    /** 单点轮询：发读帧→等待1s→取响应；无有效响应时发00并间隔200ms重试，最多5次；
     *  失败返回 Integer.MIN_VALUE */
    private int pollOne(int code) throws InterruptedException {
        // Clearing first ensures only answers arriving after this request are considered.
        responseQueue.clear();
        if (!sendBackgroundPoll(ModbusFrame.readHoldingRegister(code))) {
            return Integer.MIN_VALUE;
        }

        sleep(WAIT_AFTER_SEND_MS);
        for (int attempt = 0; attempt < MAX_RETRY; attempt++) {
            if (!canPollInBackground()) return Integer.MIN_VALUE;
            String resp = responseQueue.poll();
            // isValidResponse filters out frames that cannot be parsed, so unrelated traffic leads
            // to another "00" retry instead of a wrong value.
            if (resp != null && ModbusFrame.isValidResponse(resp)) {
                return ModbusFrame.parseResponse(resp);
            }
            if (!sendBackgroundPoll("00")) {
                return Integer.MIN_VALUE;
            }
            sleep(RETRY_INTERVAL_MS);
        }
        // One last check after the final 200ms sleep, so a reply to the fifth "00" is still used.
        if (!canPollInBackground()) return Integer.MIN_VALUE;
        String resp = responseQueue.poll();
        if (resp != null && ModbusFrame.isValidResponse(resp)) {
            return ModbusFrame.parseResponse(resp);
        }
        return Integer.MIN_VALUE;
    }

    /** 缓存成功应答并记录读取时间。 */
    private void applyValue(String addressType, int roomSn, PlcConfig.PlcPoint p, int value) {
        String name = p.name;
        synchronized (cacheLock) {
            if ("masterControl".equals(addressType)) {
                livingRoomCache.put(name, value);
            } else if ("room".equals(addressType) || "wind".equals(addressType)) {
                Map<Integer, Map<String, Object>> target =
                        "wind".equals(addressType) ? windCache : roomCache;
                Map<String, Object> map = target.get(roomSn);
                if (map == null) {
                    map = new LinkedHashMap<>();
                    target.put(roomSn, map);
                }
                map.put(name, value);
            } else if ("alarm".equals(addressType)) {
                alarmCache.put(name, value);
            }
            lastReadByCode.put(p.code, SystemClock.elapsedRealtime());
        }
        pushDataIfNeeded(false);
    }

    /**
     * With false, a push happens only when at least 2s of wall-clock time have passed since the
     * last one, e.g. values at 0s, 0.5s and 2.1s push at 0s and 2.1s. The JSON is built under
     * cacheLock and the listener is called afterwards on the poll thread.
     */
    private void pushDataIfNeeded(boolean dataChanged) {
        long now = System.currentTimeMillis();
        if (!dataChanged && now - lastPushTime < PUSH_THROTTLE_MS) return;
        lastPushTime = now;
        String uploadJson;
        synchronized (cacheLock) { uploadJson = buildDataJson(); }
        PlcDataListener onData = listener;
        if (onData != null && executor != null && !executor.isShutdown()) {
            onData.onPlcData(uploadJson);
        }
    }

    /** 组装页面数据JSON（客厅 + 房间列表 + 报警），值为PLC原始值 */
    private String buildDataJson() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("livingRoomData", new LinkedHashMap<>(livingRoomCache));
        List<Map<String, Object>> rooms = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : roomCache.entrySet()) {
            Map<String, Object> rm = new LinkedHashMap<>();
            rm.put("roomSn", e.getKey());
            rm.putAll(e.getValue());
            rooms.add(rm);
        }
        payload.put("roomDataList", rooms);
        payload.put("alarmList", new LinkedHashMap<>(alarmCache));
        return GsonUtils.toJson(payload);
    }

    /** 供MQTT定时上传调用：按模板组装换算后的上报JSON；未轮询或无模板时返回null */
    public String getCachedDataJson() {
        PlcConfig cfg = config;
        if (!running.get() || cfg == null || cfg.livingRoomTemplate == null) return null;
        synchronized (cacheLock) {
        try {
            // missing[0] counts stale or unread points across all sections; missing[1] keeps the
            // first such code, -1 meaning none yet.
            int[] missing = new int[]{0, -1};
            Map<String, Object> living = copyMetadata(cfg.livingRoomTemplate.fields);
            living.put("extraScene", extraScene);
            // roomSn -1 turns off the room filter for living-room points.
            List<String> livingMissing = putFreshPointValues(living, cfg.parlourAddress, livingRoomCache, -1, missing);
            applyLivingPublishConvert(living);
            putMissingZeros(living, livingMissing);

            List<Map<String, Object>> rooms = new ArrayList<>();
            if (cfg.roomTemplateList != null) {
                for (PlcConfig.Template room : cfg.roomTemplateList) {
                    Map<String, Object> one = copyMetadata(room.fields);
                    // A room never read has no entry, so all of its points are reported as
                    // missing.
                    Map<String, Object> fresh = roomCache.get(room.roomSn);
                    List<String> miss = putFreshPointValues(one, cfg.roomReceptionList, fresh, room.roomSn, missing);
                    applyRoomPublishConvert(one);
                    putMissingZeros(one, miss);
                    rooms.add(one);
                }
            }
            living.put("rooms", rooms);

            List<Map<String, Object>> winds = new ArrayList<>();
            if (cfg.windTemplateList != null) {
                for (PlcConfig.Template room : cfg.windTemplateList) {
                    Map<String, Object> one = copyMetadata(room.fields);
                    Map<String, Object> fresh = windCache.get(room.roomSn);
                    List<String> miss = putFreshPointValues(one, cfg.windReceptionList, fresh, room.roomSn, missing);
                    applyWindPublishConvert(one);
                    putMissingZeros(one, miss);
                    winds.add(one);
                }
            }
            living.put("winds", winds);
            if (missing[0] > 0) {
                Log.w(TAG, "PLC有" + missing[0] + "个点未读取或已过期，按0上报；首个code=" + missing[1]);
            }
            return GsonUtils.toJson(living);
        } catch (Exception e) {
            Log.e(TAG, "buildUploadJson 失败: " + e.getMessage());
            return null;
        }
        }
    }

    /**
     * A point is missing when it was never read, was read more than 180s ago, or has no cached
     * value under its name; e.g. a read at 100s elapsed is stale at 290s (190s > 180s). When
     * roomSn ≥ 0, points of other rooms are skipped and not counted.
     */
    private List<String> putFreshPointValues(Map<String, Object> target, List<PlcConfig.PlcPoint> points,
                                             Map<String, Object> fresh, int roomSn, int[] missing) {
        List<String> missingNames = new ArrayList<>();
        if (points == null) return missingNames;
        long now = SystemClock.elapsedRealtime();
        for (PlcConfig.PlcPoint p : points) {
            if (roomSn >= 0 && p.roomSn != roomSn) continue;
            Long last = lastReadByCode.get(p.code);
            Object val = fresh == null ? null : fresh.get(p.name);
            if (last == null || now - last > MAX_PLC_DATA_AGE_MS || val == null) {
                missingNames.add(p.name);
                missing[0]++;
                if (missing[1] < 0) missing[1] = p.code;
            } else {
                target.put(p.name, val);
            }
        }
        return missingNames;
    }

    /**
     * Runs after the unit conversions, so missing fields end up as plain 0.
     */
    private void putMissingZeros(Map<String, Object> target, List<String> names) {
        for (String name : names) {
            target.put(name, 0);
            // 缺失的设定温度同时以 tempSet 上报为0
            if ("setTemp".equals(name)) target.put("tempSet", 0);
        }
    }

    /**
     * Only the listed keys are copied from template fields; any other template field is left out
     * of the upload.
     */
    private Map<String, Object> copyMetadata(Map<String, Object> fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (fields == null) return map;
        String[] whitelist = {"roomSn", "floor", "name", "radiation", "windTurbine", "roomNo", "extraScene"};
        for (String key : whitelist) {
            if (fields.containsKey(key)) map.put(key, fields.get(key));
        }
        return map;
    }

    /**
     * Raw scene 0, 1 and 2 are published as 1, 2 and 3, while raw 3 stays 3. Temperature, humidity
     * and set point go from tenths to units, e.g. 235 becomes 23.5; the set point appears as
     * tempSet and setTemp keeps its raw value.
     */
    private void applyLivingPublishConvert(Map<String, Object> living) {
        if (living.containsKey("scene")) {
            int scene = toInt(living.get("scene"));
            if (scene != 3) living.put("scene", scene + 1);
        }
        if (living.containsKey("temp")) living.put("temp", toDouble(living.get("temp")) / 10.0);
        if (living.containsKey("hum")) living.put("hum", toDouble(living.get("hum")) / 10.0);
        if (living.containsKey("setTemp")) living.put("tempSet", toDouble(living.get("setTemp")) / 10.0);
    }

    /**
     * Room scene is always raised by one, roomNo is overwritten with roomSn, and the same tenths
     * scaling as the living room applies.
     */
    private void applyRoomPublishConvert(Map<String, Object> room) {
        if (room.containsKey("scene")) {
            room.put("scene", toInt(room.get("scene")) + 1);
        }
        Object roomSn = room.get("roomSn");
        if (roomSn != null) {
            room.put("roomNo", roomSn);
        }
        if (room.containsKey("temp")) room.put("temp", toDouble(room.get("temp")) / 10.0);
        if (room.containsKey("hum")) room.put("hum", toDouble(room.get("hum")) / 10.0);
        if (room.containsKey("setTemp")) room.put("tempSet", toDouble(room.get("setTemp")) / 10.0);
    }

    /**
     * Fan values are not scaled; tempSet receives the raw setTemp value.
     */
    private void applyWindPublishConvert(Map<String, Object> wind) {
        if (wind.containsKey("scene")) {
            wind.put("scene", toInt(wind.get("scene")) + 1);
        }
        Object roomSn = wind.get("roomSn");
        if (roomSn != null) {
            wind.put("roomNo", roomSn);
        }
        if (wind.containsKey("setTemp")) {
            wind.put("tempSet", wind.get("setTemp"));
        }
    }

    /**
     * Null or unparsable values become 0, so a bad field in a command or cache is treated as 0.
     */
    private static double toDouble(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try { return Double.parseDouble(String.valueOf(value)); } catch (Exception e) { return 0; }
    }

    /**
     * Math.round rounds halves up, e.g. 1.5 becomes 2 and -1.5 becomes -1.
     */
    private static int toInt(Object value) {
        return (int) Math.round(toDouble(value));
    }

    private void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }

    private static int size(List<?> l) { return l == null ? 0 : l.size(); }

    // ===================== 通知 / WakeLock =====================

    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "PLC轮询服务",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("智能家居运行中")
                .setContentText("保持PLC通信与MQTT连接")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }

    /** 部分WakeLock：熄屏时保持轮询与MQTT运行 */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HCC68:PlcPoll");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    /**
     * Clears the field only after releasing, so a lock that is no longer held is left as is.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
