/*
 * View binding for the activity_manager layout. bind checks for the tv_back LinearLayout, then the
 * tv_exit and tv_restart text views, under a LinearLayout root, and throws naming the first one
 * missing. inflate works detached and only adds the root to parent when attachToParent is true,
 * which then needs a non-null parent.
 */
package cn.ss.yxxishanyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.ss.yxxishanyuan.R;

public final class ActivityManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout tvBack;

  @NonNull
  public final TextView tvExit;

  @NonNull
  public final TextView tvRestart;

  private ActivityManagerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout tvBack,
      @NonNull TextView tvExit, @NonNull TextView tvRestart) {
    this.rootView = rootView;
    this.tvBack = tvBack;
    this.tvExit = tvExit;
    this.tvRestart = tvRestart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with parent only for layout parameters and attached by hand below, so
    // it is never added twice.
    View root = inflater.inflate(R.layout.activity_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManagerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss. For example, with tv_back present but tv_exit absent, id
    // still holds tv_exit when the break leaves the block, and tv_restart is never looked up.
    missingId: {
      id = R.id.tv_back;
      LinearLayout tvBack = rootView.findViewById(id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_exit;
      TextView tvExit = rootView.findViewById(id);
      if (tvExit == null) {
        break missingId;
      }

      id = R.id.tv_restart;
      TextView tvRestart = rootView.findViewById(id);
      if (tvRestart == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityManagerBinding((LinearLayout) rootView, tvBack, tvExit, tvRestart);
    }
    // The numeric ID is turned into its resource name so the exception message names the layout
    // entry rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
