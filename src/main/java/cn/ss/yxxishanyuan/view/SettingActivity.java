/*
 * Edit screen for the API host, MQTT host, serial port path and tenant id, all kept in
 * SPStaticUtils storage. initView fills the fields from the current values and lists the serial
 * devices found. save writes all four values back and updates the in-memory Constant copies, so
 * the change takes effect without a restart.
 */
package cn.ss.yxxishanyuan.view;

import android.serialport.SerialPortFinder;
import android.view.View;

import cn.ss.yxxishanyuan.BaseActivity;
import cn.ss.yxxishanyuan.R;
import cn.ss.yxxishanyuan.databinding.ActivitySettingBinding;
import cn.ss.yxxishanyuan.mvp.presenter.SettingPresenter;
import cn.ss.yxxishanyuan.mvp.view.SettingView;
import cn.ss.yxxishanyuan.utils.Constant;
import cn.ss.yxxishanyuan.utils.SettingKey;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.Arrays;

public class SettingActivity extends BaseActivity<SettingPresenter, ActivitySettingBinding> implements SettingView, View.OnClickListener {

    private boolean isShow = false;

    @Override
    protected void initViewAndData() {
        binding.tvBack.setOnClickListener(this);
        binding.tvSave.setOnClickListener(this);
        binding.tvToggleBar.setOnClickListener(this);
        initView();

    }

    private void initView() {
        // All four values are prefilled, so saving keeps the ones not typed over.
        binding.etApiHost.setText(Constant.ApiHost);
        binding.etMqttHost.setText(SPStaticUtils.getString(SettingKey.MqttHost));
        binding.etSerialPort.setText(SPStaticUtils.getString(SettingKey.SerialPortPath));
        binding.etTenantId.setText(Constant.TenantId);

        //加载串口路径
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        // The device list is shown only as a hint. The chosen path must still be typed into the
        // serial port field.
        String[] allDevices = serialPortFinder.getAllDevicesPath();
        binding.tvSerialPortFind.setText(Arrays.toString(allDevices));
    }

    private void save() {
        String apiHost = binding.etApiHost.getText().toString().trim();
        String mqttHost = binding.etMqttHost.getText().toString().trim();
        String serialPortDevicePath = binding.etSerialPort.getText().toString().trim();
        String tenantId = binding.etTenantId.getText().toString().trim();
        // Every value is written, even a blank one. A blank ApiHost or TenantId takes effect for
        // this run only, because LunchActivity ignores blank stored values at the next launch.
        SPStaticUtils.put(SettingKey.ApiHost, apiHost);
        SPStaticUtils.put(SettingKey.MqttHost, mqttHost);
        SPStaticUtils.put(SettingKey.SerialPortPath, serialPortDevicePath);
        SPStaticUtils.put(SettingKey.TenantId, tenantId);

        // Only these two values are mirrored in Constant. The MQTT host and serial path change
        // only in storage here.
        Constant.ApiHost = apiHost;
        Constant.TenantId = tenantId;

        ToastUtils.showLong("保存成功");
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.tv_toggle_bar) {
            isShow = !isShow;
        } else if (v.getId() == R.id.tv_save) {
            save();
        }
    }

    @Override
    protected SettingPresenter createPresenter() {
        return new SettingPresenter(this);
    }

    @Override
    protected ActivitySettingBinding createViewBinding() {
        return ActivitySettingBinding.inflate(getLayoutInflater());
    }
}
