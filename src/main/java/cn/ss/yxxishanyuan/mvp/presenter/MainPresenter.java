/*
 * Runs the update check and the installer download for the main screen. Each call builds an
 * Observable that does its HTTP work on the io scheduler and delivers results to the MainView on
 * the main thread. open connects and rejects any status other than 200, and copy streams the body,
 * reporting whole-percent progress when the length is known. The check parses the JSON into
 * BaseWcfEntity<UpdateEntity>, while the download writes into the internal app files directory and
 * hands the finished File to InstallApk.
 */
package cn.ss.yxxishanyuan.mvp.presenter;

import cn.ss.yxxishanyuan.BuildConfig;
import cn.ss.yxxishanyuan.entity.BaseWcfEntity;
import cn.ss.yxxishanyuan.entity.UpdateEntity;
import cn.ss.yxxishanyuan.mvp.BasePresenter;
import cn.ss.yxxishanyuan.mvp.view.MainView;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.LogCat;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PathUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 主页：检查更新、下载安装包。网络在 io 线程，回调在主线程。
 */
public class MainPresenter extends BasePresenter<MainView> {

    public MainPresenter(MainView view) {
        super(view);
    }

    /**
     * 向更新服务器检查版本，结果交给 CheckUpdateCallback，最后总是 CheckUpdateFinishCallback
     */
    public void CheckUpdate() {
        Observable.fromCallable(() -> {
                    String url;
                    // Constant.HOST is shared state. It points at the update host only while the
                    // URL is built, and the finally block restores the API host even if building
                    // the string throws, so calls made afterwards use the API host again.
                    Constant.changeHostToUpdateHOST();
                    try {
                        url = Constant.HOST + "api/app/checkUpdate?appCode=" + Constant.AppCode
                                + "&versionCode=" + BuildConfig.VERSION_CODE;
                    } finally {
                        Constant.changeHostToApiHOST();
                    }
                    String json;
                    // The body is read whole into memory with total -1, which turns off both
                    // progress reports and the completeness check in copy; the finally block
                    // disconnects even when reading fails.
                    HttpURLConnection conn = open(url);
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        copy(in, out, -1, null);
                        json = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    } finally {
                        conn.disconnect();
                    }
                    // GsonUtils.getType builds the parameterized type BaseWcfEntity<UpdateEntity>,
                    // so the nested d.data object is parsed as UpdateEntity instead of a generic
                    // map.
                    return GsonUtils.<BaseWcfEntity<UpdateEntity>>fromJson(json,
                            GsonUtils.getType(BaseWcfEntity.class, UpdateEntity.class));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(mvpView::CheckUpdateFinishCallback)
                .subscribe(mvpView::CheckUpdateCallback, e -> LogCat.e("检查更新失败: " + e));
    }

    /**
     * 下载安装包到应用目录，进度经 DownloadProgress 报告，完成后 InstallApk，失败 DownloadProgressFail
     */
    public void DownloadApk(String url, String fileName) {
        Observable.fromCallable(() -> {
                    // A file with the same name is overwritten, because FileOutputStream opens it
                    // for writing from the start.
                    File file = new File(PathUtils.getInternalAppFilesPath(), fileName);
                    HttpURLConnection conn = open(url);
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        // getContentLengthLong returns -1 when the server sends no length; in that
                        // case copy reports no progress and cannot detect a short download.
                        copy(in, out, conn.getContentLengthLong(), mvpView);
                    } finally {
                        conn.disconnect();
                    }
                    return file;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mvpView::InstallApk, e -> mvpView.DownloadProgressFail(String.valueOf(e.getMessage())));
    }

    /**
     * The timeouts are 10 s to connect and 30 s between reads. getResponseCode performs the
     * request, so a refused connection or a timeout throws here, and any status other than 200
     * disconnects and becomes an IOException naming the code and URL.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return conn;
    }

    /** 复制数据；total 已知时按百分比报告进度，并要求收全 */
    private static void copy(InputStream in, OutputStream out, long total, MainView progress) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int lastPercent = -1;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            // The percentage is computed in long arithmetic, so done * 100 cannot overflow on
            // large files, and a report is sent only when the whole percent changes. With total
            // 200000, the first 8192-byte chunk gives 819200 / 200000 = 4 and the second gives
            // 1638400 / 200000 = 8, so DownloadProgress receives 4 and then 8.
            if (progress != null && total > 0 && done * 100 / total != lastPercent) {
                lastPercent = (int) (done * 100 / total);
                progress.DownloadProgress(lastPercent);
            }
        }
        // With a known length, a stream that ends early or runs past the length raises an
        // IOException instead of leaving a partial result; for example, 150000 of 200000 bytes
        // fails with 150000/200000 in the message.
        if (total > 0 && done != total) {
            throw new IOException("下载不完整: " + done + "/" + total);
        }
    }
}
