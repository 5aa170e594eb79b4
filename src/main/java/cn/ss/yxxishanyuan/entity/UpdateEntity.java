/*
 * Gson-filled result of the version check: whether the app is current, plus the version name and
 * two download locations, exposed through getters only.
 */
package cn.ss.yxxishanyuan.entity;

/**
 * 版本检查结果：last 为 true 表示已是最新版本
 */
public class UpdateEntity {
    private boolean last;
    private String ver;
    private String fileUrl;
    private String fileOSS;

    public boolean getLast() {
        return last;
    }

    public String getVer() {
        return ver;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileOSS() {
        return fileOSS;
    }
}
