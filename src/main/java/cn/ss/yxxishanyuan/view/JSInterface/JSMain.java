/*
 * Forwards each page call unchanged to the JSCallback given to getInstance and returns its answer
 * to the page; every getInstance call creates a new wrapper.
 */
package cn.ss.yxxishanyuan.view.JSInterface;

import android.webkit.JavascriptInterface;

/**
 * 以 "JSInterface" 名称注入网页的对象，把网页的调用交给 {@link JSCallback}
 */
public class JSMain {
    private final JSCallback callback;

    private JSMain(JSCallback callback) {
        this.callback = callback;
    }

    public static JSMain getInstance(JSCallback callback) {
        return new JSMain(callback);
    }

    @JavascriptInterface
    public void accept(String name, String args) {
        callback.accept(name, args);
    }

    @JavascriptInterface
    public boolean canPollPlc() {
        return callback.canPollPlc();
    }

    @JavascriptInterface
    public boolean trySendPlcRead(String cmd) {
        return callback.trySendPlcRead(cmd);
    }
}
