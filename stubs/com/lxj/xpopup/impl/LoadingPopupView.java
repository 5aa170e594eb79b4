// Stand-in for XPopup's loading popup (not served here): a spinner with its title, on ProgressDialog.
package com.lxj.xpopup.impl;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Wraps a ProgressDialog whose smartDismiss closes at once, not after XPopup's show animation.
 */
public class LoadingPopupView {
    private final ProgressDialog dialog;

    public LoadingPopupView(Context context, boolean dismissOnTouchOutside) {
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
    }

    public LoadingPopupView setTitle(CharSequence title) {
        dialog.setMessage(title);
        return this;
    }

    public LoadingPopupView show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    public void smartDismiss() {
        dismiss();
    }
}
