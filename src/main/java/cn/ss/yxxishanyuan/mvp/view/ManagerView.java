/*
 * View for the manager screen, adding nothing beyond BaseView's loading hooks.
 */
package cn.ss.yxxishanyuan.mvp.view;

import cn.ss.yxxishanyuan.mvp.BaseView;

public interface ManagerView extends BaseView {
}
