/*
 * Loading-indicator hooks that every MVP view provides: show with a message, then hide.
 */
package cn.ss.yxxishanyuan.mvp;

/**
 * 视图基类：加载提示
 */
public interface BaseView {
    void showLoading(String msg);

    void hideLoading();
}
