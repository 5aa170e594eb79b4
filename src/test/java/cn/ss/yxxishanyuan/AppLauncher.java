package cn.ss.yxxishanyuan;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host: mvn -q test -Dtest=AppLauncher -Dlaunch.seconds=40
 * The launcher opens LunchActivity, the main looper runs in step with real time for the given
 * seconds, and the app's log goes to stdout. Hosts stay as the app holds them (see README).
 */
public class AppLauncher extends AppHost {

    @Override
    protected void pointHostsHere() {
    }

    @Test
    public void run() throws InterruptedException {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        launch();
        for (long left = Long.getLong("launch.seconds", 40) * 10; left > 0; left--) {
            idle(100);
            Thread.sleep(100);
        }
    }
}
