/*
 * Startup screen that copies the saved API host and tenant id into Constant, then opens
 * MainActivity.
 */
package cn.ss.yxxishanyuan.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.ss.yxxishanyuan.databinding.ActivityLunchBinding;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.SettingKey;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.StringUtils;

public class LunchActivity extends AppCompatActivity {

    ActivityLunchBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLunchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Runs before init, so MainActivity starts with the stored values already in Constant.
        initSP();
        init();
    }

    private void init() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void initSP() {
        String serialPort = SPStaticUtils.getString("serialPort");
        if (StringUtils.isTrimEmpty(serialPort)) {
        }
        String apiHost = SPStaticUtils.getString(SettingKey.ApiHost);
        // A blank or missing stored value leaves Constant with the value it already held, so
        // clearing a setting does not reset it at launch.
        if (!StringUtils.isTrimEmpty(apiHost)) {
            Constant.ApiHost = apiHost;
        }
        String tenantId = SPStaticUtils.getString(SettingKey.TenantId);
        if (!StringUtils.isTrimEmpty(tenantId)) {
            Constant.TenantId = tenantId;
        }

    }
}
