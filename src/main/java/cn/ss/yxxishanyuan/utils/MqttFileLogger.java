/*
 * Appends timestamped lines to one log file per day in a directory set by init, and echoes each
 * message to Logcat. log() first calls initLogFile, which opens the writer or rolls to a new file
 * whenever the date changes. It then writes the message in chunks of up to 3000 characters,
 * flushing after each line. Until init has run, logDir is null, no file is opened and messages
 * reach only Logcat. The writer, date and directory are static and shared. The synchronized
 * methods guard them with the class lock, and the i, e and w helpers and the MQTT helpers all go
 * through log.
 */
package cn.ss.yxxishanyuan.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MQTT专用日志工具类
 * 将MQTT的发送和接收内容记录到文件中
 */
public class MqttFileLogger {
    private static final String TAG = "MqttFileLogger";
    private static final String LOG_DIR = "mqtt_logs";
    /**
     * Null until init runs.
     */
    private static File logDir;
    /**
     * SimpleDateFormat is not thread-safe; log() and getLogFilePath() use these while holding the
     * class lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Null while no file is open, and log then skips file output.
     */
    private static FileWriter fileWriter = null;
    /**
     * Date of the open file, compared on every log call to roll over to a new file at midnight.
     */
    private static String currentDate = "";

    /**
     * 初始化日志目录
     */
    public static synchronized void init(Context context) {
        // 使用应用的外部文件目录
        logDir = context.getExternalFilesDir(LOG_DIR);
        // getExternalFilesDir returns null when external storage is unavailable.
        if (logDir == null) {
            // 如果外部存储不可用，使用内部存储
            logDir = new File(context.getFilesDir(), LOG_DIR);
        }
    }

    /**
     * 初始化日志文件
     */
    private static void initLogFile() {
        // Called only from log, so the class lock is already held.
        try {
            String todayDate = FILE_DATE_FORMAT.format(new Date());
            
            // 如果日期变了或者文件未初始化，重新创建文件
            if (!todayDate.equals(currentDate) || fileWriter == null) {
                // 关闭之前的文件
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // 新文件打开失败时，下次写入再重试
                    fileWriter = null;
                }
                
                // Set even if opening fails below; fileWriter stays null, so the next call tries
                // again.
                currentDate = todayDate;
                
                // 检查logDir是否为null
                if (logDir == null) {
                    // Before init nothing can be opened; each later log call retries.
                    return;
                }
                
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                
                File logFile = new File(logDir, "mqtt_log_" + currentDate + ".txt");
                // 使用追加模式，保留之前的日志
                fileWriter = new FileWriter(logFile, true);
                Log.e(TAG, "MQTT日志文件已创建: " + logFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "创建MQTT日志文件失败", e);
            e.printStackTrace();
        }
    }

    /**
     * 记录日志
     */
    public static synchronized void log(String level, String tag, String message) {
        initLogFile();
        
        try {
            if (fileWriter != null) {
                // 如果消息太长，分段写入
                if (message.length() > 3000) {
                    int start = 0;
                    while (start < message.length()) {
                        int end = Math.min(start + 3000, message.length());
                        writeLogLine(level, tag, message.substring(start, end));
                        start = end;
                    }
                } else {
                    writeLogLine(level, tag, message);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "写入MQTT日志失败", e);
            e.printStackTrace();
        }
        
        // 同时在Logcat中显示
        if (level.equals("ERROR")) {
            Log.e(tag, message);
        } else if (level.equals("WARN")) {
            Log.w(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    /**
     * 写入单行日志
     */
    private static void writeLogLine(String level, String tag, String message) throws IOException {
        String timestamp = DATE_FORMAT.format(new Date());
        // Produces lines such as "[timestamp] [INFO/MQTT_SEND] text".
        String logLine = String.format("[%s] [%s/%s] %s\n", timestamp, level, tag, message);
        fileWriter.write(logLine);
        // Flushing each line keeps written content on disk even if the writer is never closed.
        fileWriter.flush(); // 每次写入后立即刷新
    }

    /**
     * 记录信息日志
     */
    public static void i(String tag, String message) {
        log("INFO", tag, message);
    }

    /**
     * 记录错误日志
     */
    public static void e(String tag, String message) {
        log("ERROR", tag, message);
    }

    /**
     * 记录警告日志
     */
    public static void w(String tag, String message) {
        log("WARN", tag, message);
    }

    /**
     * 记录MQTT发送内容
     */
    public static void logMqttSend(String topic, String data) {
        // Each line is a separate locked call, so another thread's lines can fall between these
        // four.
        i("MQTT_SEND", "========== MQTT发送 ==========");
        i("MQTT_SEND", "Topic: " + topic);
        i("MQTT_SEND", "Data: " + data);
        i("MQTT_SEND", "==============================");
    }

    /**
     * 记录MQTT接收内容
     */
    public static void logMqttReceived(String topic, String data) {
        i("MQTT_RECV", "========== MQTT接收 ==========");
        i("MQTT_RECV", "Topic: " + topic);
        i("MQTT_RECV", "Data: " + data);
        i("MQTT_RECV", "==============================");
    }

    /**
     * 获取当前日志文件路径
     */
    public static synchronized String getLogFilePath() {
        // This local shadows the field, so the path is for today even if the open file is still
        // from an earlier date.
        String currentDate = FILE_DATE_FORMAT.format(new Date());
        if (logDir == null) {
            return "";
        }
        File logFile = new File(logDir, "mqtt_log_" + currentDate + ".txt");
        return logFile.getAbsolutePath();
    }
}
