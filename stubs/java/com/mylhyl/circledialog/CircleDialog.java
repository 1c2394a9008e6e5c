// Stand-in for the CircleDialog library (which no registry serves), written for this app's calls.
package com.mylhyl.circledialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

/** A title, a text and up to two buttons, shown as an AlertDialog; a button closes it after calling its listener. */
public final class CircleDialog {
    private CircleDialog() {
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(FragmentActivity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setText(String text) {
            builder.setMessage(text);
            return this;
        }

        public Builder setPositive(String text, View.OnClickListener listener) {
            builder.setPositiveButton(text, clicks(listener));
            return this;
        }

        public Builder setNegative(String text, View.OnClickListener listener) {
            builder.setNegativeButton(text, clicks(listener));
            return this;
        }

        public AlertDialog show() {
            return builder.show();
        }

        private static DialogInterface.OnClickListener clicks(View.OnClickListener listener) {
            if (listener == null) {
                return null;
            }
            return (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
        }
    }
}
