/*
 * Callbacks that MainPresenter invokes on the main thread: the parsed update result, the end of
 * the check, download percentages, a download failure message and the finished installer file.
 */
package cn.ss.yxxishanyuan.mvp.view;

import cn.ss.yxxishanyuan.entity.BaseWcfEntity;
import cn.ss.yxxishanyuan.entity.UpdateEntity;
import cn.ss.yxxishanyuan.mvp.BaseView;

import java.io.File;

/**
 * 主页视图：检查更新、下载与安装的回调
 */
public interface MainView extends BaseView {
    void CheckUpdateCallback(BaseWcfEntity<UpdateEntity> updateEntityBaseWcfEntity);

    void CheckUpdateFinishCallback();

    void DownloadProgress(int progress);

    void DownloadProgressFail(String message);

    void InstallApk(File file);
}
