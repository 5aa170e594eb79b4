/*
 * Tests self-update against an update server run as a separate java process from
 * stubs/UpdateServer.java. updateServer gives it a free port, a file of seeded random bytes and a
 * version code, and points Constant.UpdateHost at it. The tests show that version 115 or 116 leads
 * to a download while 114 does not. A finished download is installed with pm install and
 * relaunched with am start, both sent over the "/upgrade/root/cmd" device-bus path. A missing file
 * leads to a retry dialog, and both an up-to-date answer and an unreachable server lead to another
 * check an hour later.
 */
package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.ss.yxxishanyuan.entity.BaseWcfEntity;
import cn.ss.yxxishanyuan.entity.UpdateEntity;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.view.MainActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PathUtils;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Self-update against the update server stand-in. */
public class UpdateTest extends AppHost {
    /**
     * The 300,000-byte body the server serves as the APK; each download is compared with it byte
     * for byte.
     */
    private final byte[] apk = new byte[300_000];
    private File apkFile;

    /** Starts the update server holding a file of random bytes as the given version. */
    private StandIn updateServer(int versionCode, boolean withFile) throws IOException {
        // Seed 1 makes the bytes the same on every run.
        new Random(1).nextBytes(apk);
        apkFile = File.createTempFile("yxxsy", ".apk");
        apkFile.deleteOnExit();
        // Without the file, the server answers 404 for it, as the failed-download test checks.
        if (withFile) Files.write(apkFile.toPath(), apk);
        else apkFile.delete();
        // Binding port 0 gets a free port from the system; the socket is closed at once so the
        // server process can bind it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is given its port, the file path and the version code to report, in that
        // order.
        StandIn server = run("java", "stubs/UpdateServer.java", String.valueOf(port), apkFile.getPath(), String.valueOf(versionCode));
        await(() -> server.printed("update server on"));
        Constant.UpdateHost = "http://127.0.0.1:" + port + "/";
        return server;
    }

    /**
     * Counts the server lines containing text, under the list's lock.
     */
    private static long count(StandIn server, String text) {
        synchronized (server.lines) {
            return server.lines.stream().filter(line -> line.contains(text)).count();
        }
    }

    /**
     * True when a device-bus log line to /upgrade/root/cmd contains the given command.
     */
    private static boolean busSaw(String command) {
        return ShadowLog.getLogsForTag("dmsg").stream()
                .anyMatch(item -> item.msg.startsWith("/upgrade/root/cmd") && item.msg.contains(command));
    }

    @After
    public void resetMainScheduler() {
        // The main-thread scheduler handler is global, so it is reset after each test; otherwise
        // the next test would keep the TestScheduler and its main-thread results would never run.
        RxAndroidPlugins.reset();
    }

    @Test
    public void anOlderAppDownloadsWithProgressAndInstallsThroughTheDeviceBus() throws Exception {
        updateServer(115, true);
        // The test hands main-thread results on by itself, so the popup is seen before install.
        TestScheduler main = new TestScheduler();
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> main);
        launch();
        // Each poll runs the queued main-thread actions and then looks for the progress popup.
        await(() -> {
            main.triggerActions();
            return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
        });
        ProgressDialog popup = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The download is saved as YXXSY_ plus the version code in the app's internal files
        // directory.
        File file = new File(PathUtils.getInternalAppFilesPath(), "YXXSY_115.apk");
        await(() -> file.length() == apk.length);
        idle(100);
        // After the whole file has arrived and 100 ms of idle time, the popup reads "downloading
        // 100%".
        assertEquals("正在下载100%", shadowOf(popup).getMessage().toString());
        await(() -> {
            main.triggerActions();
            return busSaw("am start");
        });
        // The saved file matches the served bytes, it was installed from its absolute path,
        // MainActivity was started, and the popup has been dismissed.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertTrue(busSaw("<cmd>pm install " + file.getAbsolutePath() + "</cmd>"));
        assertTrue(busSaw("<cmd>am start -n cn.ss.yxxishanyuan/.view.MainActivity</cmd>"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void anUpToDateAppDownloadsNothingAndChecksAgainAnHourOn() throws Exception {
        StandIn server = updateServer(114, true);
        launch();
        // Waits for the check's parsed answer to be logged under "LogCat".
        await(() -> ShadowLog.getLogsForTag("LogCat").stream().anyMatch(item -> item.msg.contains("BaseWcfEntity@")));
        // After 59 minutes of main-looper time, plus 300 ms of real time for a request to reach
        // the server, only one check has been made; one more minute brings the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        Thread.sleep(300);
        assertEquals(1, count(server, "checkUpdate"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> count(server, "checkUpdate") == 2);
        // An up-to-date answer must never request anything under /files/ and never show the
        // progress popup.
        assertEquals(0, count(server, "/files/"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aFailedDownloadOffersARetryThatChecksAgain() throws Exception {
        StandIn server = updateServer(115, false);
        launch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载失败，是否重试", shadowOf(retry).getMessage().toString());
        // The first download got a 404; the positive button must start a new update check, not
        // just retry the download.
        assertEquals(1, count(server, "-> 404"));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(server, "checkUpdate") == 2);
    }

    @Test
    public void anAbsoluteFileOssIsDownloadedInsteadOfTheUpdateHostsFile() throws Exception {
        updateServer(114, true);
        // oss is an absolute address on the running server, while UpdateHost is moved to a host
        // the test does not serve, so the download can only succeed through fileOSS; the relative
        // fileUrl names a file that does not exist.
        String oss = Constant.UpdateHost + "files/" + apkFile.getName();
        Constant.UpdateHost = "http://127.0.0.1:1/";
        MainActivity main = (MainActivity) launch();
        // The answer is parsed by Gson from single-quoted JSON; version 116 gives the file name
        // YXXSY_116.apk.
        BaseWcfEntity<UpdateEntity> check = GsonUtils.fromJson(
                "{'d':{'data':{'last':false,'ver':'116','fileUrl':'files/none.apk','fileOSS':'" + oss + "'}}}",
                GsonUtils.getType(BaseWcfEntity.class, UpdateEntity.class));
        main.CheckUpdateCallback(check);
        await(() -> busSaw("am start"));
        assertArrayEquals(apk, Files.readAllBytes(new File(PathUtils.getInternalAppFilesPath(), "YXXSY_116.apk").toPath()));
    }

    @Test
    public void anUnreachableServerStillEndsTheCheckWithHostBackOnApi() {
        // With no update server started, the check fails and logs "检查更新失败"; afterwards HOST must
        // equal ApiHost again. One hour of main-looper time later, a second failing check is
        // logged.
        launch();
        await(() -> ShadowLog.getLogsForTag("LogCat").stream().anyMatch(item -> item.msg.startsWith("检查更新失败")));
        assertEquals(Constant.ApiHost, Constant.HOST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        await(() -> ShadowLog.getLogsForTag("LogCat").stream().filter(item -> item.msg.startsWith("检查更新失败")).count() == 2);
    }
}
