/*
 * Key names under which the MQTT host, API host, tenant id and serial port path are stored.
 */
package cn.ss.yxxishanyuan.utils;

public interface SettingKey {
    //MQTT服务器地址
    String MqttHost = "MqttHost";

    //API服务器地址
    String ApiHost = "ApiHost";

    //租户Id
    String TenantId = "TenantId";

    // 串口设备路径
    String SerialPortPath = "SerialPortDevicePath";
}
