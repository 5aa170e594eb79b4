// Stand-in for the panel's device-bus SDK (a device, not to be had here): starting the bus
// client only logs under the tag "dmsg" and succeeds.
package cn.ss.yxxishanyuan.view;

import android.util.Log;

public class dmsg_exApp {
    public static boolean start() {
        Log.i("dmsg", "dmsg_exApp started");
        return true;
    }
}
