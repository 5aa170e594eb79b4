/*
 * Base for screens that pair a presenter with a view binding. onCreate builds the presenter,
 * inflates the binding through the subclass hooks, sets it as content, prepares a loading popup,
 * and only then calls initViewAndData, so subclasses can use binding and mvpPresenter from that
 * hook on. It also provides a reusable loading popup and single-button confirm dialogs, and
 * releases the popup on destroy.
 */
package cn.ss.yxxishanyuan;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import cn.ss.yxxishanyuan.mvp.BasePresenter;
import cn.ss.yxxishanyuan.mvp.BaseView;
import cn.ss.yxxishanyuan.utils.LogCat;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public abstract class BaseActivity<P extends BasePresenter, V extends ViewBinding> extends AppCompatActivity implements BaseView {
    protected V binding;
    protected P mvpPresenter;
    private LoadingPopupView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before super.onCreate, so createPresenter must not depend on
        // the window, the binding or restored state.
        mvpPresenter = createPresenter();
        // requestFeature has to be called before any content is set, which is why it comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        // The inflated binding's root becomes the content view.
        binding = createViewBinding();
        setContentView(binding.getRoot());
        LogCat.e("进入*************" + getClass().getName() + "*************");
        // The popup is built ahead of time with outside touches ignored, so showLoading only has
        // to set a title and show it.
        loading = new XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .asLoading();
        initViewAndData();
    }

    protected abstract V createViewBinding();

    protected abstract P createPresenter();

    protected abstract void initViewAndData();

    @Override
    public void showLoading(String msg) {
        // After onDestroy has cleared the popup, a later call rebuilds it with msg as its title
        // instead of failing.
        if (loading != null) {
            loading.setTitle(msg);
        } else {
            loading = new XPopup.Builder(this)
                    .dismissOnTouchOutside(false)
                    .asLoading(msg);
        }
        loading.show();
    }

    @Override
    public void hideLoading() {
        if (loading != null) {
            loading.smartDismiss();
        }
    }

    protected void showDialog(String msg) {
        showDialog(msg, null);
    }

    protected void showDialog(String msg, OnConfirmListener confirm) {
        showDialog(msg, confirm, "确定");
    }

    protected void showDialog(String msg, OnConfirmListener confirm, String txt) {
        // The title is fixed to 提示, the cancel label is empty and no cancel listener is given.
        // confirm runs when the button labelled txt is pressed.
        new XPopup.Builder(this).asConfirm("提示", msg, "", txt, confirm, null, true).show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogCat.e("onDestroy->" + getClass().getName());
        // Dismissing and clearing the popup here stops it from outliving the activity's window.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
