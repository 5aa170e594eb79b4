/*
 * Measures free space on the data partition and, when the free share falls below a given
 * percentage, empties the crash log directory and the app's external files directory.
 */
package cn.ss.yxxishanyuan.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;

/**
 * 磁盘工具
 */

public final class DiskUtils {
    private static Context mContext;

    /**
     * 初始化
     */
    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 检查并删除缓存文件
     */
    public static void checkAndRemove(int percent) {
        //清理崩溃日志与应用外部文件
        if (checkDiskSize(percent)) {
            FileUtils.deleteAllInDir(Constant.CrashFilePath);
            FileUtils.deleteAllInDir(PathUtils.getExternalAppFilesPath());
        }
    }

    /**
     * 检查磁盘空间容量
     *
     * @param percent 百分比
     * @return true-磁盘剩余空间百分比小于percent；false-磁盘剩余空间百分比不小于percent
     */
    public static boolean checkDiskSize(int percent) {
        String path = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long totalSize = totalBlocks * blockSize;
        long availableBlocks = stat.getAvailableBlocksLong();
        // Kept as a double so the division below is floating point and not integer division, which
        // would yield 0.
        double sizeRemaining = availableBlocks * blockSize;
        // The free share is rounded up: 5 GB free of 64 GB is 7.8125%, which becomes 8, so percent
        // 10 returns true.
        return Math.ceil(sizeRemaining / totalSize * 100) < percent;
    }

}
