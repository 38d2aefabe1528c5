/*
 * Builds its layout in code, with no XML: a horizontal row with a spinner on the left and a
 * message on the right. Callers pair start and stop around slow work, and both methods check
 * isShowing first.
 */
package com.elrifen.app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal loading dialog: a spinner and a message. start may be called again while the dialog is
 * showing; it then only changes the message.
 */
public class CustomProgressDialog extends Dialog {

    private TextView textView;

    public CustomProgressDialog(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 16 dp turned into pixels. At a density of 2.0 this gives 32 px of padding around the row
        // and between spinner and text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        layout.addView(new ProgressBar(context));

        textView = new TextView(context);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);

        setContentView(layout);
        // cancelable decides only whether the back key closes the dialog. A touch outside never
        // closes it.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    public void start(String msg) {
        textView.setText(msg);
        if (!isShowing()) {
            show();
        }
    }

    /**
     * Calling stop when the dialog is not showing, or calling it twice, does nothing.
     */
    public void stop() {
        if (isShowing()) {
            dismiss();
        }
    }
}
