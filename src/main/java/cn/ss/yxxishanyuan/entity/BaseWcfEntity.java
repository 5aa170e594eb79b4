/*
 * Generic wrapper for server JSON; callers must pass a parameterized Gson type so that data
 * deserializes as T.
 */
package cn.ss.yxxishanyuan.entity;

/**
 * 服务端返回外层：{"d":{"data":...}}
 */
public class BaseWcfEntity<T> {
    private D<T> d;

    public D<T> getD() {
        return d;
    }

    public static class D<T> {
        private T data;

        public T getData() {
            return data;
        }
    }
}
