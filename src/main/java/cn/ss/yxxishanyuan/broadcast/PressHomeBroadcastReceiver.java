/*
 * Turns the system's close-dialogs broadcast into a Home-press callback when its reason extra is
 * homekey. Other actions and other reasons are ignored, and so is any broadcast that arrives
 * before setOnPressHome has stored a callback.
 */
package cn.ss.yxxishanyuan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听Home键：系统关闭对话框广播的 reason 为 homekey 时回调
 */
public class PressHomeBroadcastReceiver extends BroadcastReceiver {

    public interface PressHomeCallback {
        void onPressHome();
    }

    private PressHomeCallback callback;

    public void setOnPressHome(PressHomeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && "homekey".equals(intent.getStringExtra("reason")) && callback != null) {
            callback.onPressHome();
        }
    }
}
