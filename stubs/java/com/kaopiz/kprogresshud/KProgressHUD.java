// Stand-in for com.kaopiz:kprogresshud (not that library's code): a dialog showing a spinner and a label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final TextView label;

    public KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.addView(new ProgressBar(context));
        label = new TextView(context);
        box.addView(label);
        dialog.setContentView(box);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    // The spinner is the only style, and it is always shown.
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    // The platform spinner keeps its own pace.
    public KProgressHUD setAnimationSpeed(int speed) {
        return this;
    }

    public KProgressHUD setDimAmount(float amount) {
        dialog.getWindow().setDimAmount(amount);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
