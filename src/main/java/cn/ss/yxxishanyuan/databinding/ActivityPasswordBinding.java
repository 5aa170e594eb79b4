/*
 * View binding for the activity_password layout. It resolves btn_sure, et_secret, tv_back and
 * tv_version under a LinearLayout root, each as the widget type its field declares, and exposes
 * them as final fields. inflate inflates detached and attaches only when asked, so a true
 * attachToParent with a null parent throws. bind throws on the first missing view.
 */
package cn.ss.yxxishanyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.ss.yxxishanyuan.R;

public final class ActivityPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSure;

  @NonNull
  public final EditText etSecret;

  @NonNull
  public final LinearLayout tvBack;

  @NonNull
  public final TextView tvVersion;

  private ActivityPasswordBinding(@NonNull LinearLayout rootView, @NonNull Button btnSure,
      @NonNull EditText etSecret, @NonNull LinearLayout tvBack, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnSure = btnSure;
    this.etSecret = etSecret;
    this.tvBack = tvBack;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then attaching by hand keeps the parent's layout parameters while
    // adding the root only once.
    View root = inflater.inflate(R.layout.activity_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPasswordBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves the failing ID in id. For example, if only
    // tv_version is absent, the first three views are found, id holds tv_version, and the
    // exception names it.
    missingId: {
      id = R.id.btn_sure;
      // findViewById is generic here, so a view with this ID but another type fails with
      // ClassCastException at the assignment instead of reaching the missing-view path.
      Button btnSure = rootView.findViewById(id);
      if (btnSure == null) {
        break missingId;
      }

      id = R.id.et_secret;
      EditText etSecret = rootView.findViewById(id);
      if (etSecret == null) {
        break missingId;
      }

      id = R.id.tv_back;
      LinearLayout tvBack = rootView.findViewById(id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = rootView.findViewById(id);
      if (tvVersion == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a root of another type throws ClassCastException
      // even when all four views were found.
      return new ActivityPasswordBinding((LinearLayout) rootView, btnSure, etSecret, tvBack,
          tvVersion);
    }
    // The numeric ID is turned into its resource name so the exception message names the layout
    // entry rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
