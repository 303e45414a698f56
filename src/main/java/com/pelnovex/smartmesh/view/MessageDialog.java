/*
 * Builds a dialog of fixed width from custom_dialog_view with both buttons hidden; each setter
 * reveals a button and wires its click. Callers create the dialog, call the setters they need,
 * then show it.
 */
package com.pelnovex.smartmesh.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelnovex.smartmesh.R;

/**
 * Message box with one button (setButton) or two (setPositiveButton / setNegativeButton). A button
 * without a listener closes the dialog; with a listener only the listener runs.
 */
public class MessageDialog extends Dialog {
    private Button confirmBtn;
    private Button cancelBtn;

    public MessageDialog(Context context, String title, String message) {
        super(context, R.style.custom_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_view, null);
        this.setContentView(view);

        TextView titleTV = (TextView) view.findViewById(R.id.custom_dialog_title_tv);
        // The title view is made visible only for a non-empty title; a null or empty title leaves
        // it as the layout has it.
        if (!TextUtils.isEmpty(title)) {
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        }
        TextView msgTV = (TextView) view.findViewById(R.id.custom_dialog_msg_tv);
        msgTV.setText(message);

        confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        // Both buttons start hidden, so a dialog with no setter call has no button at all.
        confirmBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        double width = context.getResources().getDisplayMetrics().widthPixels;
        // 70% of the screen width: on a display 1080 px wide the dialog is 756 px.
        lp.width = (int) (width * 0.7);
        dialogWindow.setAttributes(lp);
        // Touches outside do not close it; a button or the back key is needed.
        this.setCanceledOnTouchOutside(false);
    }

    /** The only button. */
    public void setButton(String text, View.OnClickListener listener) {
        // Uses the same button as setPositiveButton, so a later call to either one replaces the
        // text and the listener.
        bind(confirmBtn, text, listener);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        bind(confirmBtn, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        bind(cancelBtn, text, listener);
    }

    public void setNegativeButton(String text) {
        bind(cancelBtn, text, null);
    }

    /**
     * A listener replaces the automatic dismiss, so a listener that should close the dialog must
     * call dismiss itself.
     */
    private void bind(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }
}
