/*
 * Hosts a WebView that loads a local HTML page and bridges it to a foreground PLC polling service,
 * UDP reads and writes, MQTT publishing, log export and app self-update. accept, the JSCallback
 * entry point, dispatches page commands by name to service calls or local helpers, and results go
 * back to the page by calling window functions through loadUrl or evaluateJavascript.
 * nativeBackgroundMode blocks traffic while the activity is not resumed. webEpoch is bumped on
 * every pause, resume and destroy, so callbacks queued under an older value are dropped. Service
 * lookups use PlcPollService.getInstance and retry every 250 ms until it exists, and the update
 * check is re-armed one hour after each check finishes.
 */
package cn.ss.yxxishanyuan.view;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.ss.yxxishanyuan.BaseActivity;
import cn.ss.yxxishanyuan.BuildConfig;
import cn.ss.yxxishanyuan.R;
import cn.ss.yxxishanyuan.broadcast.PressHomeBroadcastReceiver;
import cn.ss.yxxishanyuan.databinding.ActivityMainBinding;
import cn.ss.yxxishanyuan.entity.BaseWcfEntity;
import cn.ss.yxxishanyuan.entity.UpdateEntity;
import cn.ss.yxxishanyuan.mvp.presenter.MainPresenter;
import cn.ss.yxxishanyuan.mvp.view.MainView;
import cn.ss.yxxishanyuan.service.PlcPollService;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.LogCat;
import cn.ss.yxxishanyuan.utils.MqttFileLogger;
import cn.ss.yxxishanyuan.utils.udp.UdpRequest;
import cn.ss.yxxishanyuan.utils.udp.UdpSenderReceiver;
import cn.ss.yxxishanyuan.utils.udp.UdpSenderReceiverHex;
import cn.ss.yxxishanyuan.view.JSInterface.JSCallback;
import cn.ss.yxxishanyuan.view.JSInterface.JSMain;
import cn.ss.yxxishanyuan.view.v700.dmsg;
import cn.ss.yxxishanyuan.view.v700.dxml;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.serotonin.modbus4j.exception.ModbusTransportException;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity<MainPresenter, ActivityMainBinding> implements MainView, JSCallback, View.OnClickListener, PressHomeBroadcastReceiver.PressHomeCallback, PlcPollService.UiListener {

    /**
     * Message code for the periodic update check; handled by MainHandler and cleared in release
     * and before each reschedule.
     */
    private final int UpdateWhat = 111;
    /**
     * Delay before the next update check: 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private final int UpdateMill = 60 * 60 * 1000;
    /**
     * Created lazily in init on the main looper; set to null in release so
     * CheckUpdateFinishCallback stops re-arming the check.
     */
    private MainHandler mainHandler;

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS; registered in initViewAndData, then unregistered
     * and set to null in release.
     */
    PressHomeBroadcastReceiver pressHomeBroadcastReceiver = new PressHomeBroadcastReceiver();
    /**
     * 是否后台运行
     * true表示后台
     * false表示前台
     */
    private volatile boolean nativeBackgroundMode = true;
    /**
     * Generation counter: lambdas copy it when posted and return if it changed before they run, so
     * a reply from before a pause is not delivered after the next resume. Volatile so that
     * callback threads read the latest value.
     */
    private volatile int webEpoch;

    @Override
    protected void initViewAndData() {
        pressHomeBroadcastReceiver.setOnPressHome(this);
        registerReceiver(pressHomeBroadcastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        binding.tvBlock.setOnClickListener(this);
        init();
    }

    /**
     * The handler is created before CheckUpdate so the finish callback can re-arm the check. The
     * PLC UI listener is not attached here; onResume does that.
     */
    private void init() {
        if (mainHandler == null)
            mainHandler = new MainHandler(Looper.getMainLooper());
        mvpPresenter.CheckUpdate();
        MqttFileLogger.init(this);
        String path = "file:///android_asset/index.html";
        LogCat.e("网页打开地址->" + path);
        // Passing true also clears disk-cached files, so the bundled page is reloaded fresh on
        // each start.
        binding.wvHome.clearCache(true);

        // Must come before loadUrl so the JSInterface object is present when the page's scripts
        // first run.
        binding.wvHome.addJavascriptInterface(JSMain.getInstance(this), "JSInterface");
        binding.wvHome.loadUrl(path);
        startPlcPollService();
    }

    /**
     * 启动常驻的 PLC 通信服务（前台服务）。
     */
    private void startPlcPollService() {
        Intent intent = new Intent(this, PlcPollService.class);
        // From API 26, background starts are restricted, so startForegroundService is used, and
        // Android then expects the service to call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        LogCat.e("PLC通信服务已启动");
    }

    /**
     * 等待 Service 就绪后挂载 UI 监听，把收到的 PLC 数据推给 WebView；最多重试 20 次，每次间隔 250ms。
     */
    private void attachPlcPollService(int attempt) {
        // Ends a retry chain once the activity leaves the foreground or is finishing, so a chain
        // started by one onResume stops after a pause.
        if (nativeBackgroundMode || isFinishing() || isDestroyed()) {
            return;
        }
        PlcPollService svc = PlcPollService.getInstance();
        if (svc != null) {
            svc.attachUiListener(MainActivity.this, msg -> {
                // Rechecked per message because data can arrive after pause sets the flag but
                // before onPause detaches the listener.
                if (!nativeBackgroundMode) {
                    pushToWebView("onPlcData", msg);
                }
            });
            return;
        }
        // Attempts 0 to 20 give at most 21 lookups 250 ms apart, about 5 s in total, before giving
        // up. Each retry is posted on the UI thread through the WebView.
        if (attempt < 20) {
            binding.wvHome.postDelayed(() -> attachPlcPollService(attempt + 1), 250);
        } else {
            LogCat.e("PLC通信服务启动超时");
        }
    }

    /**
     * 在前台时调用 WebView 中的 window 函数，并把转义后的数据作为字符串参数传入。
     */
    public void pushToWebView(final String jsFunc, final String jsonData) {
        // loadUrl must run on the UI thread, so the call is posted; state is checked again inside
        // because it can change before the runnable runs.
        if (binding.wvHome == null || jsonData == null) return;
        runOnUiThread(() -> {
            if (isDestroyed() || nativeBackgroundMode) {
                return;
            }
            try {
                // Makes the data safe inside a single-quoted JS literal. Backslashes are doubled
                // first; doing that later would double the backslash added before a quote and end
                // the string early. For example it's becomes javascript:window.onPlcData('it\'s').
                String safe = jsonData.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                String js = "javascript:window." + jsFunc + "('" + safe + "')";
                binding.wvHome.loadUrl(js);
            } catch (Exception e) {
                LogCat.e("pushToWebView 失败: " + e.getMessage());
            }
        });
    }

    /**
     * 前台时把十六进制指令交给 Service 发送。
     */
    public void send(String hex) {
        // Dropped without notice while backgrounded or before the service exists; unlike
        // trySendPlcRead, no result is returned.
        PlcPollService svc = PlcPollService.getInstance();
        if (nativeBackgroundMode || svc == null) {
            return;
        }
        svc.sendFromUi(this, hex);
    }

    /** 前台且 Service 允许当前页面轮询时返回 true。 */
    @Override
    public boolean canPollPlc() {
        PlcPollService svc = PlcPollService.getInstance();
        return !nativeBackgroundMode && svc != null && svc.canUiPoll(this);
    }

    /**
     * Gates the write and UDP commands in accept; unlike canPollPlc, it asks the service whether
     * this activity owns the UI rather than whether it may poll.
     */
    private boolean ownsPlcUi() {
        PlcPollService svc = PlcPollService.getInstance();
        return !nativeBackgroundMode && svc != null && svc.ownsUi(this);
    }

    @Override
    public boolean trySendPlcRead(String cmd) {
        PlcPollService svc = PlcPollService.getInstance();
        if (nativeBackgroundMode || svc == null || cmd == null) {
            return false;
        }
        // 只放行 "00" 或功能码 03 的读寄存器指令
        if (!cmd.equals("00") && !cmd.matches("(?i)^0103[0-9a-f]{12}$")) {
            return false;
        }
        return svc.sendFromUi(this, cmd);
    }

    @Override
    public void onUdpResponse(String hexResult) {
        // The epoch is captured on the calling thread before posting. A pause or resume in between
        // changes it, so a stale reply is dropped.
        final int epoch = webEpoch;
        runOnUiThread(() -> {
            if (epoch != webEpoch || isDestroyed()) {
                return;
            }
            if (!canPollPlc() || binding.wvHome == null) {
                return;
            }
            // JSONObject.quote yields a double-quoted, escaped JS string literal, and the typeof
            // guard avoids a script error when the page defines no receive.
            binding.wvHome.evaluateJavascript(
                    "if (typeof window.receive === 'function') window.receive(" + JSONObject.quote(hexResult) + ");",
                    null);
        });
    }

    /** Service 收到的 MQTT 指令转发给 WebView。 */
    @Override
    public void onMqttCommand(String json) {
        // Goes through pushToWebView, so commands that arrive while backgrounded are dropped, not
        // queued.
        pushToWebView("onMqttCmd", json);
    }

    /**
     * Tap counter for the hidden entry to ManagerActivity.
     */
    int count = 0;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_block) {
            // Five taps open ManagerActivity. Every tap below five schedules a reset 10 s later,
            // so the first tap's timer clears the count 10 s after that tap, and all five taps
            // must land within that window. The fifth tap resets count to 0 first, so it also
            // schedules a timer.
            if (++count == 5) {
                Intent intent = new Intent(this, ManagerActivity.class);
                startActivity(intent);
                count = 0;
            }
            if (count < 5) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        count = 0;
                    }
                }, 10000);
            }
        }
    }

    /**
     * HFlag and savedValue are parsed as ints for UdpRequest.buildWrite, and LFlag is set as the
     * request code. Success sends status true with the response as original; failure sends status
     * false with the request. Non-numeric input throws NumberFormatException out of this method,
     * since only ModbusTransportException is caught.
     */
    public void writeUdp(String HFlag, String LFlag, String savedValue) {
        try {
            UdpRequest udpRequest = UdpRequest.buildWrite(Integer.parseInt(HFlag), Integer.parseInt(savedValue));
            udpRequest.setCode(LFlag);
            UdpSenderReceiver.sendAndReceiveUdpData(udpRequest)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(udpResponse -> {
                        // 处理接收到的响应数据
                        writeUdpCallback(ModBusEntity.getBuilderString(true, String.valueOf(udpResponse.getResult()), udpResponse));
                    }, throwable -> {
                        // 处理错误
                        writeUdpCallback(ModBusEntity.getBuilderString(false, throwable.getMessage(), udpRequest));
                        LogCat.e("Error sending/receiving UDP data: " + throwable.getMessage());
                    });
        } catch (ModbusTransportException e) {
            e.printStackTrace();
            // No request exists on this path, so original is serialized as null.
            writeUdpCallback(ModBusEntity.getBuilderString(false, e.getMessage(), null));
        }

    }

    /**
     * Posts to the UI thread because the catch path in writeUdp runs on whatever thread called it,
     * not on the main scheduler. The call string comes from formatting the string_wv_call resource
     * with the function name and JSON.
     */
    public void writeUdpCallback(String result) {
        runOnUiThread(() -> {
            if (binding.wvHome != null) {
                binding.wvHome.loadUrl(StringUtils.getString(R.string.string_wv_call, "onWriteUdp", result));
            }
        });
    }

    public String bytes2Hex2Int2String(byte[] bytes) {
        // Reads the bytes as one unsigned big-endian hex number and prints it in decimal. For
        // example {0x01, 0x2C} gives 012C, which prints as 300. Long.parseLong throws when the
        // value exceeds Long.MAX_VALUE, such as eight bytes with the top bit set.
        return String.valueOf(Long.parseLong(ConvertUtils.bytes2HexString(bytes), 16));
    }

    /**
     * 发送十六进制指令读取数据，结果回调给网页
     */
    public void readUdpHex(String HFlag, String LFlag) {
        // The first argument is sent as-is as the hex command. The result string fills both result
        // and original; on error, original is an empty string.
        UdpSenderReceiverHex.sendAndReceiveUdpData(HFlag)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // 处理接收到的结果
                    LogCat.e("Received result: " + result);
                    readUdpCallback(ModBusEntity.getBuilderString(true, result, result));
                }, throwable -> {
                    // 处理错误
                    readUdpCallback(ModBusEntity.getBuilderString(false, throwable.getMessage(), ""));
                    LogCat.e("Error sending/receiving UDP data: " + throwable.getMessage());
                });
    }

    /**
     * Takes the first 8 hex characters as two 16-bit words; the cast to short makes values above
     * 0x7FFF negative, so 0001FFFF gives {1, -1}. Fewer than 8 characters throws
     * StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    public short[] hexToShortArray(String hexString) {
        // 需要至少8个十六进制字符（2个short）
        short[] shortArray = new short[2];
        for (int i = 0; i < 2; i++) {
            // 每个short占4个十六进制字符
            String hexPair = hexString.substring(i * 4, (i + 1) * 4);
            // 将十六进制字符串转换为short
            shortArray[i] = (short) (Integer.parseInt(hexPair, 16) & 0xFFFF);
        }
        return shortArray;
    }

    public void readUdp(String HFlag, String LFlag) {
        try {
            // Reads a count of 1 at the address parsed from HFlag; the reply goes to onReadUdp,
            // the same page function readUdpHex uses.
            UdpRequest udpRequest = UdpRequest.buildRead(Integer.parseInt(HFlag), 1);
            udpRequest.setCode(LFlag);
            UdpSenderReceiver.sendAndReceiveUdpData(udpRequest)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(udpResponse -> {
                        // 处理接收到的响应数据
                        readUdpCallback(ModBusEntity.getBuilderString(true, String.valueOf(udpResponse.getResult()), udpResponse));
                    }, throwable -> {
                        // 处理错误
                        readUdpCallback(ModBusEntity.getBuilderString(false, throwable.getMessage(), udpRequest));
                        LogCat.e("Error sending/receiving UDP data: " + throwable.getMessage());
                    });
        } catch (ModbusTransportException e) {
            e.printStackTrace();
            readUdpCallback(ModBusEntity.getBuilderString(false, e.getMessage(), null));
        }
    }

    /**
     * Shared by readUdp and readUdpHex; posted to the UI thread for the same reason as
     * writeUdpCallback.
     */
    public void readUdpCallback(String result) {
        runOnUiThread(() -> {
            if (binding.wvHome != null) {
                binding.wvHome.loadUrl(StringUtils.getString(R.string.string_wv_call, "onReadUdp", result));
            }
        });
    }

    public void getSystemInfo() {
        // Serialized on the calling thread; only the loadUrl call is posted to the UI thread.
        String result = GsonUtils.toJson(Constant.webParams);
        runOnUiThread(() -> {
            if (binding.wvHome != null) {
                binding.wvHome.loadUrl(StringUtils.getString(R.string.string_wv_call, "onGetSystemInfo", result));
            }
        });
    }

    public void sendMqttMessage(final String topic, final String data) {
        // 发布要等服务器确认，放在后台线程，不占用主线程
        ThreadUtils.getSinglePool().execute(() -> {
            try {
                // Checked when the task runs, not when it is queued, so a message queued just
                // before a pause is dropped.
                if (nativeBackgroundMode) {
                    return;
                }
                // 记录发送日志
                MqttFileLogger.i("MQTT_SEND", "========== MQTT发送 ==========");
                MqttFileLogger.i("MQTT_SEND", "Topic: " + topic);
                MqttFileLogger.i("MQTT_SEND", "数据长度: " + data.length() + " 字符");
                MqttFileLogger.i("MQTT_SEND", "数据内容: " + data);
                MqttFileLogger.i("MQTT_SEND", "==============================");

                // 发送消息
                PlcPollService svc = PlcPollService.getInstance();
                // False when the service is missing or publish reports failure; the outcome is
                // only logged, and the page is not told.
                boolean sendResult = svc != null && svc.publish(topic, data);

                // 记录发送结果
                String resultMsg = sendResult ? "MQTT消息已发送: " + topic : "MQTT消息未发送: " + topic;
                LogCat.e(resultMsg);
                LogCat.e("MQTT消息长度: " + data.length() + " 字符");
                LogCat.e("MQTT消息内容: " + data);

            } catch (Exception e) {
                // 记录异常
                MqttFileLogger.e("MainActivity", "发送MQTT消息失败: " + e.getMessage());
                MqttFileLogger.e("MainActivity", "异常堆栈: " + e.toString());

                // 记录异常
                LogCat.e("发送MQTT消息失败: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag and epoch change first so any callback posted before this point is dropped.
        // Only then is the UI listener detached.
        nativeBackgroundMode = true;
        webEpoch++;
        PlcPollService svc = PlcPollService.getInstance();
        if (svc != null) {
            svc.detachUiListener(this);
        }
        if (binding.wvHome != null) {
            binding.wvHome.onPause();
            // pauseTimers is process-wide, so it pauses JS timers for every WebView in the app,
            // not only this one.
            binding.wvHome.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeBackgroundMode = false;
        // The new epoch is captured so the evaluateJavascript callback can tell whether another
        // pause or resume happened before it ran.
        final int epoch = ++webEpoch;
        attachPlcPollService(0);
        if (binding.wvHome != null) {
            binding.wvHome.onResume();
            binding.wvHome.evaluateJavascript(
                    "if (typeof window.onPlcResume === 'function') window.onPlcResume();", s -> {
                        if (epoch != webEpoch || nativeBackgroundMode || isDestroyed()) {
                            return;
                        }
                        // Timers resume only after the page's onPlcResume hook has run, and only
                        // if still in the same foreground session; otherwise they stay paused.
                        binding.wvHome.resumeTimers();
                    });
        }
    }

    /**
     * Dispatches page commands by name. exportMqttLogs and sendMqttMessage split append at the
     * first comma only, so the content may contain commas: topic/a,{"x":1,"y":2} gives topic
     * topic/a and the JSON as data. sep > 0 rejects an empty first part. Other commands split on
     * every comma.
     */
    @Override
    public void accept(String json, String append) {
        if (isDestroyed()) {
            return;
        }
        if ("exportMqttLogs".equals(json)) {
            int sep = append.indexOf(',');
            if (sep > 0) {
                exportMqttLogs(append.substring(0, sep), append.substring(sep + 1));
            } else {
                LogCat.e("exportMqttLogs 参数错误");
            }
            return;
        }
        if ("sendMqttMessage".equals(json)) {
            int sep = append.indexOf(',');
            if (sep > 0) {
                sendMqttMessage(append.substring(0, sep), append.substring(sep + 1));
            } else {
                LogCat.e("sendMqttMessage 参数错误");
            }
            return;
        }
        if ("setMqttConfig".equals(json)) {
            applyMqttConfig(append, 0);
            return;
        }
        if ("setVacationScene".equals(json)) {
            PlcPollService svc = PlcPollService.getInstance();
            if (svc != null) {
                // toInt rounds the scene value, so 2.6 becomes 3, and text that does not parse
                // becomes 0.
                svc.onLocalSceneChanged(toInt(append));
            }
            return;
        }
        String[] stringArray = append.split(",");
        switch (json) {
            case "writePlc":
                // Only asks the service to pause polling; no data is written from this branch.
                if (ownsPlcUi()) {
                    pausePollingForWrite();
                }
                break;
            case "writeUdp":
                if (ownsPlcUi() && stringArray.length >= 3) {
                    writeUdp(stringArray[0], stringArray[1], stringArray[2]);
                }
                break;
            case "readUdp":
                if (ownsPlcUi()) {
                    readUdpHex(stringArray[0], stringArray.length > 1 ? stringArray[1] : "");
                }
                break;
            case "send":
                // Passes only the text before the first comma; send itself gates on foreground
                // state and on the service existing.
                send(stringArray[0]);
                break;
            case "setPlcConfig":
                setPlcConfig(append);
                break;
            case "getSystemInfo":
                getSystemInfo();
                break;

            case "backHome":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //moveTaskToBack(boolean)参数是指Activity是否非根Activity也可以移动到后台
                        moveTaskToBack(true);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Starts the service retry chain at attempt 0.
     */
    private void setPlcConfig(String json) {
        applyPlcConfig(json, 0);
    }

    /**
     * Same 21-lookup, 250 ms retry schedule as attachPlcPollService, but it is not stopped by
     * backgrounding. It passes the JSON to the same setConfig call that applyPlcConfig uses.
     */
    private void applyMqttConfig(String json, int attempt) {
        PlcPollService svc = PlcPollService.getInstance();
        if (svc == null) {
            if (attempt < 20) {
                binding.wvHome.postDelayed(() -> applyMqttConfig(json, attempt + 1), 250);
            } else {
                LogCat.e("PlcPollService 未就绪，MQTT cmd 无法订阅");
            }
            return;
        }
        svc.setConfig(json);
    }

    private void exportMqttLogs(String format, String content) {
        runOnUiThread(() -> {
            // Any format other than json falls back to txt, which limits the file extension and
            // MIME type to two values. Locale.US keeps the digits in the name ASCII on any device
            // locale, giving names like mqtt_log_<yyyy-MM-dd_HH-mm-ss>.txt.
            String safeFormat = "json".equals(format) ? "json" : "txt";
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            String filename = "mqtt_log_" + timestamp + "." + safeFormat;
            try {
                OutputStream output;
                String location;
                // MediaStore.Downloads exists from API 29 and writes to the shared Downloads
                // folder. Older versions write to the app's own external files directory instead,
                // which has no shared location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    values.put(MediaStore.Downloads.MIME_TYPE,
                            "json".equals(safeFormat) ? "application/json" : "text/plain");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IllegalStateException("无法创建下载文件");
                    }
                    output = getContentResolver().openOutputStream(uri);
                    location = "下载/" + filename;
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) {
                        throw new IllegalStateException("外部存储不可用");
                    }
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IllegalStateException("无法创建下载目录");
                    }
                    File file = new File(dir, filename);
                    output = new FileOutputStream(file);
                    location = file.getAbsolutePath();
                }
                // openOutputStream can return null, so both branches meet this one check before
                // writing.
                if (output == null) {
                    throw new IllegalStateException("无法写入下载文件");
                }
                // try-with-resources closes the stream even when the write throws; the error then
                // reaches the outer catch and is shown as a toast.
                try (OutputStream out = output) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(MainActivity.this, "MQTT 日志已导出到 " + location, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LogCat.e("MQTT 日志导出失败: " + e.getMessage());
                Toast.makeText(MainActivity.this, "MQTT 日志导出失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Gives up after 21 lookups, about 5 s; on success it logs the house id the service reports
     * after applying the config.
     */
    private void applyPlcConfig(String json, int attempt) {
        PlcPollService svc = PlcPollService.getInstance();
        if (svc != null) {
            svc.setConfig(json);
            LogCat.e("已设置PLC地址表并订阅MQTT cmd, houseId=" + svc.getHouseId());
        } else if (attempt < 20) {
            binding.wvHome.postDelayed(() -> applyPlcConfig(json, attempt + 1), 250);
        } else {
            LogCat.e("PlcPollService 未就绪，setPlcConfig 失败");
        }
    }

    private void pausePollingForWrite() {
        PlcPollService svc = PlcPollService.getInstance();
        if (svc != null) {
            svc.pauseForWrite();
        }
    }

    /**
     * Lenient conversion: null gives 0.0, a Number uses its double value, other values are parsed
     * from their text, and a parse failure also gives 0.0. For example "3.5" gives 3.5 and "abc"
     * gives 0.0.
     */
    private static double toDouble(Object value) {
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return 0.0;
        }
    }

    private static int toInt(Object value) {
        // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. NaN gives 0, and the cast
        // to int keeps only the low 32 bits of larger values.
        return (int) Math.round(toDouble(value));
    }

    /**
     * Non-static so it can reach mvpPresenter. It runs on the main looper and acts only on
     * UpdateWhat messages.
     */
    private class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UpdateWhat)
                mvpPresenter.CheckUpdate();
        }
    }

    /**
     * Detaches from the service, cancels any pending update check and unregisters the receiver.
     * The null checks let it run twice safely, because unregistering an already-removed receiver
     * would throw.
     */
    public void release() {
        PlcPollService svc = PlcPollService.getInstance();
        if (svc != null) {
            svc.detachUiListener(this);
        }
        if (mainHandler != null) {
            mainHandler.removeMessages(UpdateWhat);
            mainHandler = null;
        }
        if (pressHomeBroadcastReceiver != null) {
            unregisterReceiver(pressHomeBroadcastReceiver);
            pressHomeBroadcastReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The flag and epoch change before teardown so posted callbacks bail out instead of
        // touching a destroyed WebView.
        nativeBackgroundMode = true;
        webEpoch++;
        release();
        if (binding.wvHome != null) {
            binding.wvHome.removeJavascriptInterface("JSInterface");
            binding.wvHome.stopLoading();
            // The WebView is detached from its parent before destroy, and super.onDestroy runs
            // last after all teardown.
            if (binding.wvHome.getParent() instanceof ViewGroup) {
                ((ViewGroup) binding.wvHome.getParent()).removeView(binding.wvHome);
            }
            binding.wvHome.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPressHome() {
        //moveTaskToBack(boolean)参数是指Activity是否非根Activity也可以移动到后台
        moveTaskToBack(true);
    }

    @Override
    protected MainPresenter createPresenter() {
        return new MainPresenter(this);
    }

    @Override
    protected ActivityMainBinding createViewBinding() {
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    /**
     * Loading popup shown while an update downloads; null when no download is in progress.
     */
    private LoadingPopupView updatePop;

    /**
     * 检查更新回调
     */
    @Override
    public void CheckUpdateCallback(BaseWcfEntity<UpdateEntity> updateEntityBaseWcfEntity) {
        LogCat.e(updateEntityBaseWcfEntity);
        // A null data payload means there is nothing to act on. getLast false starts a download:
        // fileOSS is used when present, otherwise UpdateHost + fileUrl, saved as YXXSY_<ver>.apk.
        // The popup cannot be dismissed by touching outside it.
        if (updateEntityBaseWcfEntity.getD().getData() == null)
            return;
        if (!updateEntityBaseWcfEntity.getD().getData().getLast()) {
            UpdateEntity updateEntity = updateEntityBaseWcfEntity.getD().getData();
            //下载进度提示
            updatePop = new XPopup.Builder(MainActivity.this)
                    .dismissOnTouchOutside(false)
                    .asLoading()
                    .setTitle("下载中...");
            updatePop.show();
            if (ObjectUtils.isEmpty(updateEntity.getFileOSS())) {
                mvpPresenter.DownloadApk(Constant.UpdateHost + updateEntity.getFileUrl(), "YXXSY_" + updateEntity.getVer() + ".apk");
            } else
                mvpPresenter.DownloadApk(updateEntity.getFileOSS(), "YXXSY_" + updateEntity.getVer() + ".apk");

        }
    }

    /**
     * 检查更新完成回调
     */
    @Override
    public void CheckUpdateFinishCallback() {
        // Pending checks are removed before one is re-added, so only one stays queued. After
        // release sets mainHandler to null, the hourly loop stops.
        if (mainHandler != null) {
            mainHandler.removeMessages(UpdateWhat);
            mainHandler.sendEmptyMessageDelayed(UpdateWhat, UpdateMill);
        }
    }

    /**
     * 下载进度
     *
     * @param progress 进度
     */
    @Override
    public void DownloadProgress(int progress) {
        // Runs on the UI thread after 30 ms; the null check covers a popup that was dismissed in
        // the meantime.
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (updatePop != null)
                updatePop.setTitle("正在下载" + progress + "%");
        }, 30);
    }

    /**
     * 下载apk失败回调
     */
    @Override
    public void DownloadProgressFail(String message) {
        new XPopup.Builder(MainActivity.this)
                .asConfirm(message, "下载失败，是否重试", "取消", "重试", () -> {
                    mvpPresenter.CheckUpdate();
                    updatePop.smartDismiss();
                    updatePop = null;
                }, () -> {
                    if (updatePop != null) {
                        updatePop.smartDismiss();
                        updatePop = null;
                    }
                }, false).show();
    }

    /**
     * 安装apk
     *
     * @param file apk 文件
     */
    @Override
    public void InstallApk(File file) {
        // Closes the progress popup, then sends two shell command strings to /upgrade/root/cmd
        // through dmsg: first the pm install of the downloaded file, then the am start that
        // relaunches this activity. Each command is set at /params/cmd in its own dxml document.
        if (updatePop != null) {
            updatePop.dismiss();
            updatePop = null;
        }
        //控制台安装
        dxml xDoc = new dxml();
        dmsg tm = new dmsg();
        xDoc.setText("/params/cmd", "pm install " + file.getAbsolutePath());
        tm.to("/upgrade/root/cmd", xDoc.toString());
        //启动应用
        xDoc = new dxml();
        xDoc.setText("/params/cmd", "am start -n " + BuildConfig.APPLICATION_ID + "/.view.MainActivity");
        tm.to("/upgrade/root/cmd", xDoc.toString());
        LogCat.e(file.getAbsolutePath());
    }

    /**
     * Envelope serialized with GsonUtils for the page's onReadUdp and onWriteUdp callbacks. Gson
     * names the JSON keys after these fields, so renaming status, result or original changes what
     * the page receives.
     */
    public static class ModBusEntity {

        private boolean status;
        private String result;
        private Object original;

        public ModBusEntity(boolean status, String result, Object original) {
            this.status = status;
            this.result = result;
            this.original = original;
        }

        public static ModBusEntity getBuilder(boolean _status, String _result, Object _original) {
            return new ModBusEntity(_status, _result, _original);
        }

        public static String getBuilderString(boolean _status, String _result, Object _original) {
            return GsonUtils.toJson(new ModBusEntity(_status, _result, _original));
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public Object getOriginal() {
            return original;
        }

        public void setOriginal(Object original) {
            this.original = original;
        }
    }

}
