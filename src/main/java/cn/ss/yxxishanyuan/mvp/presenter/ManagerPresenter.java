/*
 * Presenter for the manager screen that only stores its ManagerView through BasePresenter and adds
 * no behavior of its own.
 */
package cn.ss.yxxishanyuan.mvp.presenter;

import cn.ss.yxxishanyuan.mvp.BasePresenter;
import cn.ss.yxxishanyuan.mvp.view.ManagerView;

public class ManagerPresenter extends BasePresenter<ManagerView> {
    public ManagerPresenter(ManagerView view) {
        super(view);
    }
}
