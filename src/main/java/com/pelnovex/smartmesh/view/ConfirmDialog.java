/*
 * A two-button dialog that shows a message and reports which button was pressed to a
 * ConfirmListener. The view is built in initView, which onCreate calls when the dialog is first
 * created, so the texts given to the constructor are applied at that point. Both buttons share one
 * click handler that picks the callback by the clicked view's id.
 */
package com.pelnovex.smartmesh.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelnovex.smartmesh.R;

public class ConfirmDialog extends Dialog {
    private ConfirmListener listener;
    private Context         context;
    private String          message;
    private String          confirmText;
    private String          cancelText;

    public interface ConfirmListener {
        public void onCancel();
        public void onConfirm();
    }

    public ConfirmDialog(Context context, String message, String confirmText,
                         String cancelText) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public void initView() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.custom_dialog_view, null);
        this.setContentView(view);

        TextView msgTV = (TextView) view.findViewById(R.id.custom_dialog_msg_tv);
        Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);

        msgTV.setText(message);
        confirmBtn.setText(confirmText);
        cancelBtn.setText(cancelText);

        // 设置Dialog的Button监听器
        confirmBtn.setOnClickListener(new ButtonClickListener());
        // Neither click closes the dialog by itself; closing it is left to the listener.
        cancelBtn.setOnClickListener(new ButtonClickListener());

        Window          dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        double width = context.getResources().getDisplayMetrics().widthPixels;
        // The width is 70% of the screen width in pixels and is truncated to an int, so a
        // 1080-pixel-wide screen gives 756.
        lp.width = (int) (width * 0.7);
        dialogWindow.setAttributes(lp);
        // Touches outside the window are ignored instead of cancelling the dialog.
        this.setCanceledOnTouchOutside(false);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initView();
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // listener is used without a null check, so setListener must be called before either
            // button can be clicked.
            switch (v.getId()) {
                case R.id.cancel_btn:
                    listener.onCancel();
                    break;
                case R.id.confirm_btn:
                    listener.onConfirm();
                    break;
            }
        }
    }
}
