/*
 * Holds app-wide settings as static fields and keeps a shared HOST that is switched between the
 * API server and the update server. HOST takes ApiHost's value when the class loads, and both
 * switch methods reassign it under one private lock object. getWebParams turns an object's own
 * declared fields into a URL query string by reflection.
 */
package cn.ss.yxxishanyuan.utils;

import cn.ss.yxxishanyuan.entity.WebViewEntity;

import com.blankj.utilcode.util.PathUtils;

import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 * 常量配置文件
 */
public class Constant {
    //当前发布的code
    public static final String AppCode = "YXXSY";

    //是否为测试环境
    public static final boolean isDebug = false;

    //租户Id
    public static String TenantId = "1";

    //WebView传递的参数
    public static final WebViewEntity webParams = new WebViewEntity();

    //崩溃日志保存路径（请注意结尾的反斜杠）
    public static final String CrashFilePath = PathUtils.getExternalStoragePath() + "/YXXSYCrash/";

    //更新域名
    public static String UpdateHost = "http://update.vendor.example/";

    //API域名
    public static String ApiHost = "http://172.16.31.201:8001/";

    //当前域名
    public static String HOST = ApiHost;

    //切换变量，保证加锁
    private static final Object lock = new Object();

    /**
     * 切换到API域名
     */
    public static void changeHostToApiHOST() {
        // Reads ApiHost at call time, so a changed ApiHost takes effect here even though HOST was
        // first set from the old value.
        synchronized (lock) {
            HOST = ApiHost;
        }
    }

    /**
     * 切换到更新服务器
     */
    public static void changeHostToUpdateHOST() {
        synchronized (lock) {
            HOST = UpdateHost;
        }
    }

    /**
     * 将对象所有成员变量变成Http URL参数
     */
    public static String getWebParams(Object object) {
        // Only fields declared on the runtime class itself are included, not inherited ones, and
        // reflection does not guarantee their order.
        Field[] fields = object.getClass().getDeclaredFields(); //获取实体类的所有属性
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        try {
            for (int j = 0; j < fields.length; j++) { //遍历所有属性
                Field fieldItem = fields[j];
                // Needed so private fields can be read by the get call below.
                fieldItem.setAccessible(true);
                String name = fieldItem.getName();                 //获取属性的名字
                // A field holding null is left out.
                Object value = fieldItem.get(object);              //获取值
                if (value == null) continue;
                String tempParam = name + "=" + URLEncoder.encode(value.toString(), "UTF-8");

                // Builds name=value joined by "&" with values URL-encoded; fields a=1 and b="x y"
                // give "a=1&b=x+y".
                if (isFirst) {
                    sb.append(tempParam);
                    isFirst = false;
                } else {
                    sb.append("&" + tempParam);
                }
            }
        } catch (Exception ex) {
            // Any failure ends the loop, and the pairs appended so far are still returned.
            LogCat.e("URL参数为：" + object.toString());
        }

        return sb.toString();
    }
}
