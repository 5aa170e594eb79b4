/*
 * Two fixed API base addresses, one by hostname and one by IP.
 */
package cn.ss.yxxishanyuan.utils;

public class Host {
    public static final String ApiHost = "http://api.vendor.example:8030/";

    public static final String _ApiHost = "http://172.16.31.201:8001/";
}
