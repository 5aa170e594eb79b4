/*
 * Keeps the view passed at construction for subclasses; the field is final, so it cannot be
 * replaced afterwards.
 */
package cn.ss.yxxishanyuan.mvp;

/**
 * Presenter 基类：持有构造时传入的视图
 */
public class BasePresenter<V extends BaseView> {
    protected final V mvpView;

    public BasePresenter(V view) {
        this.mvpView = view;
    }
}
