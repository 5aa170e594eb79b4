/*
 * Presenter for the settings screen that only stores its SettingView through BasePresenter and
 * adds no behavior of its own.
 */
package cn.ss.yxxishanyuan.mvp.presenter;

import cn.ss.yxxishanyuan.mvp.BasePresenter;
import cn.ss.yxxishanyuan.mvp.view.SettingView;

public class SettingPresenter extends BasePresenter<SettingView> {
    public SettingPresenter(SettingView view) {
        super(view);
    }
}
