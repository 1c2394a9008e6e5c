// Stand-in for the SVProgressHUD library (which no registry serves), written for this app's calls.
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small modal dialog: a spinner with a status text, or a check mark with a text that goes away by itself. */
public class SVProgressHUD {
    private static final long SUCCESS_SHOWN_MS = 1000;

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView markView;
    private final TextView statusView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissLater = this::dismiss;

    public SVProgressHUD(Context context) {
        // The HUD is a `Dialog` in this stub, unlike the SVProgressHUD library, which adds its
        // view to the activity's content view. So here it is also what Robolectric's
        // `ShadowDialog` reports as the latest dialog.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        markView = new TextView(context);
        markView.setText("\u2713");
        markView.setTextSize(32);
        markView.setGravity(Gravity.CENTER);
        statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER);
        box.addView(progressBar);
        box.addView(markView);
        box.addView(statusView);
        dialog.setContentView(box);
    }

    public void showWithStatus(String status) {
        show(status, false);
    }

    public void showSuccessWithStatus(String status) {
        show(status, true);
        handler.postDelayed(dismissLater, SUCCESS_SHOWN_MS);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        handler.removeCallbacks(dismissLater);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void show(String status, boolean success) {
        handler.removeCallbacks(dismissLater);
        progressBar.setVisibility(success ? View.GONE : View.VISIBLE);
        markView.setVisibility(success ? View.VISIBLE : View.GONE);
        statusView.setText(status);
        dialog.show();
    }
}
