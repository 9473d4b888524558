/*
 * Refund confirmation dialog that shows itself as soon as it is constructed. OK runs the listener,
 * if one is set, and then dismisses; cancel only dismisses.
 */
package com.galranex.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galranex.pay.R;

/**
 * 退款确认弹出框
 */
public class RecordDialog {
    private Dialog dialog;
    private Context context;
    private View view;
    private TextView tvCancel;//取消
    private TextView tvOk;//确定

    public RecordDialog(Context context) {
        this.context = context;
        // The dialog is already visible when the constructor returns, so setListener comes after
        // construction; the field is read at click time, so a listener set before the tap still
        // runs.
        initDialog();
    }

    private void initDialog() {
        dialog = new Dialog(context, R.style.dialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_record, null);
        initView();
        initClick();
        dialog.setContentView(view);
        dialog.show();
    }

    private void initView() {
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvOk = view.findViewById(R.id.tv_ok);
    }

    private void initClick() {
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, OK acts like cancel.
                if (listener != null) {
                    listener.listener();
                }
                dialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void listener();
    }
}
