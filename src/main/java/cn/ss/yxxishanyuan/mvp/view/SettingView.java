/*
 * View for the settings screen, adding nothing beyond BaseView's loading hooks.
 */
package cn.ss.yxxishanyuan.mvp.view;

import cn.ss.yxxishanyuan.mvp.BaseView;

public interface SettingView extends BaseView {
}
