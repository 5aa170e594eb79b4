/*
 * View binding for the activity_main layout. bind looks up the tv_block text view and the wv_home
 * BrowserView under a ConstraintLayout root and throws if either is missing. inflate inflates the
 * layout detached, adds it to parent only when attachToParent is true, and then binds it.
 */
package cn.ss.yxxishanyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import cn.ss.yxxishanyuan.R;
import cn.ss.yxxishanyuan.view.custom.BrowserView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvBlock;

  @NonNull
  public final BrowserView wvHome;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvBlock,
      @NonNull BrowserView wvHome) {
    this.rootView = rootView;
    this.tvBlock = tvBlock;
    this.wvHome = wvHome;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds the first missing ID. For example,
    // if tv_block is found but wv_home is not, the block is left without building a binding and
    // the error names wv_home.
    missingId: {
      id = R.id.tv_block;
      TextView tvBlock = rootView.findViewById(id);
      if (tvBlock == null) {
        break missingId;
      }

      id = R.id.wv_home;
      BrowserView wvHome = rootView.findViewById(id);
      if (wvHome == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, tvBlock, wvHome);
    }
    // getResourceName gives the package-qualified name, such as "cn.ss.yxxishanyuan:id/wv_home",
    // so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
