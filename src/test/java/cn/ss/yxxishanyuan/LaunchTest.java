/*
 * Checks that a cold launch ends on MainActivity with the bundled page loaded, the page bridge
 * injected, and the PLC polling service running and tied to that screen.
 */
package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.ss.yxxishanyuan.service.PlcPollService;
import cn.ss.yxxishanyuan.view.JSInterface.JSMain;
import cn.ss.yxxishanyuan.view.MainActivity;

import org.junit.Test;

public class LaunchTest extends AppHost {

    @Test
    public void launcherOpensMainScreenWithPageBridgeAndPolling() {
        MainActivity main = (MainActivity) launch();
        WebView page = main.findViewById(R.id.wv_home);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("JSInterface") instanceof JSMain);
        // The launch must have started PlcPollService, and ownsUi must report that this activity
        // is the service's screen.
        assertNotNull(PlcPollService.getInstance());
        assertTrue(PlcPollService.getInstance().ownsUi(main));
    }
}
