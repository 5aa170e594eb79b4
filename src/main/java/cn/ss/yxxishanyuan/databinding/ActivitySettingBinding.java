/*
 * View binding for the settings layout: inflate builds the views from the layout, then bind looks
 * up each required child by ID and keeps it as a final field on one object, whose root is the
 * layout's LinearLayout. Screens read and write the four EditText fields and attach listeners to
 * the TextView and LinearLayout controls through these fields.
 */
package cn.ss.yxxishanyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.ss.yxxishanyuan.R;

/**
 * Binding for activity_setting: four inputs, the serial device list, back area, toggle and save.
 * tvBack is a LinearLayout.
 */
public final class ActivitySettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etApiHost;

  @NonNull
  public final EditText etMqttHost;

  @NonNull
  public final EditText etSerialPort;

  @NonNull
  public final EditText etTenantId;

  @NonNull
  public final LinearLayout tvBack;

  @NonNull
  public final TextView tvSave;

  @NonNull
  public final TextView tvSerialPortFind;

  @NonNull
  public final TextView tvToggleBar;

  private ActivitySettingBinding(@NonNull LinearLayout rootView, @NonNull EditText etApiHost,
      @NonNull EditText etMqttHost, @NonNull EditText etSerialPort, @NonNull EditText etTenantId,
      @NonNull LinearLayout tvBack, @NonNull TextView tvSave, @NonNull TextView tvSerialPortFind,
      @NonNull TextView tvToggleBar) {
    this.rootView = rootView;
    this.etApiHost = etApiHost;
    this.etMqttHost = etMqttHost;
    this.etSerialPort = etSerialPort;
    this.etTenantId = etTenantId;
    this.tvBack = tvBack;
    this.tvSave = tvSave;
    this.tvSerialPortFind = tvSerialPortFind;
    this.tvToggleBar = tvToggleBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout is inflated standalone, so the root's layout attributes are not
    // resolved against any container until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since the view is added by hand.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that after a break it still holds the ID of the
    // lookup that failed; break missingId skips the return and falls through to the throw.
    int id;
    // Views are looked up in field order; the first missing one is named in the exception.
    missingId: {
      id = R.id.et_api_host;
      EditText etApiHost = rootView.findViewById(id);
      if (etApiHost == null) {
        break missingId;
      }

      id = R.id.et_mqtt_host;
      EditText etMqttHost = rootView.findViewById(id);
      if (etMqttHost == null) {
        break missingId;
      }

      id = R.id.et_serial_port;
      EditText etSerialPort = rootView.findViewById(id);
      if (etSerialPort == null) {
        break missingId;
      }

      id = R.id.et_tenant_id;
      EditText etTenantId = rootView.findViewById(id);
      if (etTenantId == null) {
        break missingId;
      }

      id = R.id.tv_back;
      LinearLayout tvBack = rootView.findViewById(id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_save;
      TextView tvSave = rootView.findViewById(id);
      if (tvSave == null) {
        break missingId;
      }

      id = R.id.tv_serial_port_find;
      TextView tvSerialPortFind = rootView.findViewById(id);
      if (tvSerialPortFind == null) {
        break missingId;
      }

      id = R.id.tv_toggle_bar;
      TextView tvToggleBar = rootView.findViewById(id);
      if (tvToggleBar == null) {
        break missingId;
      }

      // The cast requires the inflated root itself to be a LinearLayout; any other root type fails
      // here with ClassCastException, not with the missing-view exception.
      return new ActivitySettingBinding((LinearLayout) rootView, etApiHost, etMqttHost,
          etSerialPort, etTenantId, tvBack, tvSave, tvSerialPortFind, tvToggleBar);
    }
    // getResourceName gives the full package:type/entry form, so a missing save button is reported
    // as cn.ss.yxxishanyuan:id/tv_save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
