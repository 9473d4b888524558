/*
 * Bottom sheet offering camera, album or cancel, shown from inside the constructor. A camera tap
 * reports 0 and an album tap reports 1 to the listener, if one is set, and every tap, cancel
 * included, dismisses the dialog.
 */
package com.galranex.pay.photo;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galranex.pay.R;

/**
 * 选择图片：拍照 0，相册 1
 */
public class PhotoDialog implements View.OnClickListener {
    private Dialog dialog;
    private OnclickLinstener linstener;

    public PhotoDialog(Context context) {
        dialog = new Dialog(context, R.style.dialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_photo, null);
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_album).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        dialog.setContentView(view);
        dialog.show();
        // Width and height are set on the window after show(), so the sheet spans the full screen
        // width at its content's height.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    public void setOnclick(OnclickLinstener linstener) {
        this.linstener = linstener;
    }

    @Override
    public void onClick(View view) {
        // Cancel matches no case, so it reaches only the dismiss below.
        switch (view.getId()) {
            case R.id.tv_camera:
                if (linstener != null) {
                    linstener.Onclick(0);
                }
                break;
            case R.id.tv_album:
                if (linstener != null) {
                    linstener.Onclick(1);
                }
                break;
        }
        dialog.dismiss();
    }

    /**
     * type is 0 for camera and 1 for album; cancel never calls it.
     */
    public interface OnclickLinstener {
        void Onclick(int type);
    }
}
