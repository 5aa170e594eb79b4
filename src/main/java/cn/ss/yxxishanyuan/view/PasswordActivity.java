/*
 * Gate in front of SettingActivity. It shows the app version and Android ID, and opens settings
 * only when the entered secret matches a fixed string.
 */
package cn.ss.yxxishanyuan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cn.ss.yxxishanyuan.R;
import cn.ss.yxxishanyuan.databinding.ActivityPasswordBinding;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private ActivityPasswordBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPasswordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        String version = "软件编码：" + AppUtils.getAppVersionName() + " 设备唯一码：" + DeviceUtils.getAndroidID();
        binding.tvVersion.setText(version);
        binding.btnSure.setOnClickListener(this);
        binding.tvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sure) {
            // The input is trimmed before the comparison. A mismatch does nothing: no message is
            // shown and the field keeps what was typed.
            if ("<ADMIN_PASSWORD>".equals(binding.etSecret.getText().toString().trim())) {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                // Finishing here means that backing out of settings skips this screen and returns
                // to the one before it.
                finish();
            }
        } else if (v.getId() == R.id.tv_back) {
            finish();
        }
    }
}
