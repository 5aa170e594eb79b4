// Stand-in for the panel's device-bus SDK (a device, not to be had here): a request to a bus
// path is only written to the log under the tag "dmsg", where it can be read.
package cn.ss.yxxishanyuan.view.v700;

import android.util.Log;

public class dmsg {
    public static final String TAG = "dmsg";

    public static void to(String path, String body) {
        Log.i(TAG, path + " " + body);
    }
}
