/*
 * Management screen with three actions: go back, restart the whole app, or send the app's task to
 * the background.
 */
package cn.ss.yxxishanyuan.view;

import cn.ss.yxxishanyuan.BaseActivity;
import cn.ss.yxxishanyuan.databinding.ActivityManagerBinding;
import cn.ss.yxxishanyuan.mvp.presenter.ManagerPresenter;
import cn.ss.yxxishanyuan.mvp.view.ManagerView;

import com.blankj.utilcode.util.AppUtils;

public class ManagerActivity extends BaseActivity<ManagerPresenter, ActivityManagerBinding> implements ManagerView {

    @Override
    protected void initViewAndData() {

        binding.tvBack.setOnClickListener(v->finish());
        binding.tvRestart.setOnClickListener(v -> {
            // relaunchApp restarts the application from its launch activity, so the saved settings
            // are read again.
            AppUtils.relaunchApp();
        });
        // Moves the task behind others without finishing any activity, so the app resumes where it
        // was.
        binding.tvExit.setOnClickListener(v -> moveTaskToBack(true));
    }

    @Override
    protected ManagerPresenter createPresenter() {
        return new ManagerPresenter(this);
    }

    @Override
    protected ActivityManagerBinding createViewBinding() {
        return ActivityManagerBinding.inflate(getLayoutInflater());
    }
}
