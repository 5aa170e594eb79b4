/*
 * Captures the app code, version name and Android ID once, when an instance is created; the fields
 * have no accessors.
 */
package cn.ss.yxxishanyuan.entity;

import cn.ss.yxxishanyuan.BuildConfig;
import cn.ss.yxxishanyuan.utils.Constant;

import com.blankj.utilcode.util.DeviceUtils;

/**
 * 传给网页的系统信息：应用编码、版本名、设备唯一码
 */
public class WebViewEntity {
    private final String appCode = Constant.AppCode;
    private final String versionName = BuildConfig.VERSION_NAME;
    private final String androidId = DeviceUtils.getAndroidID();
}
