/*
 * Shows a full-screen dialog with an animated loading image as soon as it is constructed. The
 * caller keeps the instance and calls closeDialog when its request finishes; nothing here cancels
 * or times out the dialog.
 */
package com.galranex.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.galranex.pay.R;

/**
 * http请求时预加载动画
 */
public class HttpLoading {

    private View view;
    private Dialog dialog;
    private Context context;
    public HttpLoading(Context context){
        this.context=context;
        dialog=new Dialog(context,R.style.testDialog);
        initView();
        dialog.setContentView(view);
        dialog.show();
        // The size is set after show(), MATCH_PARENT both ways, so the overlay covers the screen.
        Window dialogWindow=dialog.getWindow();
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.width= WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    private void initView(){
        view= LayoutInflater.from(context).inflate(R.layout.dialog_http_loading,null);
        ImageView loading=view.findViewById(R.id.iv_load);
        loading.setImageResource(R.mipmap.loading);
        Animation anim= AnimationUtils.loadAnimation(context,R.anim.http_laoding);
        // A linear interpolator runs the animation at a constant rate instead of easing in and
        // out.
        LinearInterpolator lin=new LinearInterpolator();
        anim.setInterpolator(lin);
        loading.setAnimation(anim);
    }

    public void closeDialog(){
        dialog.dismiss();
    }
}
